/*
 * Lets the user scale a layer uniformly by dragging a corner dot. updateTransform puts the dot and
 * the layer origin in screen space. touchDown hit-tests the dot and records the current scale and
 * the touch's distance from the origin. scroll then rescales from that record by how far that
 * distance has changed.
 */
package com.vallenex.tunnellwp.editor.gizmo

import android.graphics.Canvas
import android.graphics.PointF

import com.vallenex.tunnellwp.math.dst
import com.vallenex.tunnellwp.math.dst2
import com.vallenex.tunnellwp.math.mapPoint
import com.vallenex.tunnellwp.math.scl

class CornerHandle(
    gizmo: Gizmo,
    private val corner: Corner
) : Handle(gizmo) {

    private val cornerCenter = PointF()
    private val layerCenter = PointF()
    private val startScale = PointF()

    override fun updateTransform() {
        gizmo.layer?.run {
            layerCenter.set(origin)
            when (corner) {
                Corner.TopLeft -> cornerCenter.set(0f, 0f)
                Corner.TopRight -> cornerCenter.set(size.x, 0f)
                Corner.BottomLeft -> cornerCenter.set(0f, size.y)
                Corner.BottomRight -> cornerCenter.set(size.x, size.y)
            }
        }
        gizmo.layerToScreenMatrix.mapPoint(layerCenter)
        gizmo.layerToScreenMatrix.mapPoint(cornerCenter)
    }

    /**
     * Draws the dot twice: first blurred in the shadow colour, then in the paint's own colour. The
     * colour is saved first so it can be restored for the second pass.
     */
    override fun draw(canvas: Canvas) {
        val prevColor = gizmo.cornerPaint.color
        gizmo.cornerPaint.maskFilter = gizmo.shadowMaskFilter
        gizmo.cornerPaint.color = gizmo.shadowColor
        canvas.drawCircle(
            cornerCenter.x,
            cornerCenter.y,
            gizmo.cornerRadius,
            gizmo.cornerPaint
        )
        gizmo.cornerPaint.maskFilter = null
        gizmo.cornerPaint.color = prevColor
        canvas.drawCircle(
            cornerCenter.x,
            cornerCenter.y,
            gizmo.cornerRadius,
            gizmo.cornerPaint
        )
    }

    /**
     * scroll ignores moves while this is zero. That covers a touch that never hit the dot and one
     * that lands exactly on the layer origin.
     */
    private var startDistance = 0f

    override fun touchDown(point: PointF): Boolean {
        val r = gizmo.cornerRadius
        // Squared distance is compared with the squared radius, so no square root is needed.
        val hit = cornerCenter.dst2(point) <= r * r
        if (hit) {
            gizmo.layer?.run {
                startScale.set(layerData.scale)
            }
            startDistance = layerCenter.dst(point)
        }
        return hit
    }

    override fun scroll(prev: PointF, current: PointF, distanceX: Float, distanceY: Float): Boolean {
        if (startDistance == 0f) return false
        val distance = layerCenter.dst(current)
        gizmo.layer?.run {
            // Resetting to startScale before multiplying keeps each move relative to touch-down
            // rather than compounding. For example, a touch 100 px from the origin dragged out to
            // 150 px gives 1.5 times the starting scale.
            layerData.scale.set(startScale)
            layerData.scale.scl(distance / startDistance)
        }
        return true
    }

    enum class Corner {
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight
    }
}
