/*
 * Lets the user stretch a layer along one axis by dragging an edge while the opposite edge stays
 * fixed. updateTransform maps the edge into screen space for drawing and hit-testing. touchDown
 * fixes an anchor on the opposite edge and a unit drag axis turned with the layer's rotation.
 * scroll projects the touch onto that axis and turns the projected length into the scale on that
 * axis. It then moves the translation to the midpoint and calls updateTransform so the edge
 * follows the finger.
 */
package com.vallenex.tunnellwp.editor.gizmo

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

import com.vallenex.tunnellwp.math.dot
import com.vallenex.tunnellwp.math.lerp
import com.vallenex.tunnellwp.math.mapPoint
import com.vallenex.tunnellwp.math.nor
import com.vallenex.tunnellwp.math.scl
import com.vallenex.tunnellwp.math.sub
import com.vallenex.tunnellwp.math.Segment

import kotlin.math.sign

class EdgeHandle(
    gizmo: Gizmo,
    private val edge: Edge
) : Handle(gizmo) {

    /**
     * Screen-space endpoints of the edge, shared by draw and the hit test in touchDown.
     */
    private val segment = Segment()
    private val touchCanvasSpace = PointF()
    private val tmp = PointF()
    private val e0 = PointF()
    private val e1 = PointF()
    private val axis = PointF()
    private val anchor = PointF()
    private val projectedTouch = PointF()
    private val rotMatrix = Matrix()

    override fun updateTransform() {
        gizmo.layer?.run {
            when (edge) {
                Edge.Left -> {
                    segment.p0.set(0f, 0f)
                    segment.p1.set(0f, size.y)
                }

                Edge.Right -> {
                    segment.p0.set(size.x, 0f)
                    segment.p1.set(size.x, size.y)
                }

                Edge.Top -> {
                    segment.p0.set(0f, 0f)
                    segment.p1.set(size.x, 0f)
                }

                Edge.Bottom -> {
                    segment.p0.set(0f, size.y)
                    segment.p1.set(size.x, size.y)
                }
            }
        }
        gizmo.layerToScreenMatrix.mapPoint(segment.p0)
        gizmo.layerToScreenMatrix.mapPoint(segment.p1)
    }

    override fun draw(canvas: Canvas) {
        segment.getCenter()
        val p0 = segment.p0
        val p1 = segment.p1
        // The full edge is drawn with linePaint and its middle half, from 25% to 75% along, with
        // edgePaint. Each is drawn first blurred in the shadow colour, then in its saved colour.
        e0.set(p0)
        e0.lerp(p1, .25f)
        e1.set(p0)
        e1.lerp(p1, .75f)
        val lColor = gizmo.linePaint.color
        val eColor = gizmo.edgePaint.color
        gizmo.linePaint.maskFilter = gizmo.shadowMaskFilter
        gizmo.linePaint.color = gizmo.shadowColor
        gizmo.edgePaint.maskFilter = gizmo.shadowMaskFilter
        gizmo.edgePaint.color = gizmo.shadowColor
        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, gizmo.linePaint)
        canvas.drawLine(e0.x, e0.y, e1.x, e1.y, gizmo.edgePaint)
        gizmo.linePaint.maskFilter = null
        gizmo.linePaint.color = lColor
        gizmo.edgePaint.maskFilter = null
        gizmo.edgePaint.color = eColor
        canvas.drawLine(p0.x, p0.y, p1.x, p1.y, gizmo.linePaint)
        canvas.drawLine(e0.x, e0.y, e1.x, e1.y, gizmo.edgePaint)
    }

    override fun touchDown(point: PointF): Boolean {
        val r = gizmo.edgeIntersectDistance
        // A hit is a touch within edgeIntersectDistance of the segment, compared as squared
        // values.
        val hit = segment.dst2(point) <= r * r
        if (hit) {
            // anchor on the opposite edge, axis pointing towards the dragged edge
            gizmo.layer?.run {
                when (edge) {
                    Edge.Left -> {
                        anchor.set(size.x, origin.y)
                        axis.set(-1f, 0f)
                    }

                    Edge.Right -> {
                        anchor.set(0f, origin.y)
                        axis.set(1f, 0f)
                    }

                    Edge.Top -> {
                        anchor.set(origin.x, size.y)
                        axis.set(0f, -1f)
                    }

                    Edge.Bottom -> {
                        anchor.set(origin.x, 0f)
                        axis.set(0f, 1f)
                    }
                }
                // The anchor goes through the layer's own transform. The axis is turned by the
                // layer rotation so that the drag follows the edge's outward direction on a
                // rotated layer.
                transform.mapPoint(anchor)
                rotMatrix.setRotate(layerData.rotation)
                rotMatrix.mapPoint(axis)
                axis.nor()
            }
        }
        return hit
    }

    override fun scroll(
        prev: PointF,
        current: PointF,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        touchCanvasSpace.set(current)
        gizmo.screenToCanvasMatrix.mapPoint(touchCanvasSpace)
        // project the touch onto the drag axis relative to the anchor
        tmp.set(touchCanvasSpace)
        tmp.sub(anchor)
        val dot = tmp.dot(axis)
        val len2 = axis.dot(axis)
        projectedTouch.set(axis)
        projectedTouch.scl(dot / len2)
        // Because axis was normalised in touchDown, len2 is 1 and signedLen equals dot. That is
        // the touch's distance from the anchor along the axis, and it turns negative once the
        // touch crosses the anchor.
        val signedLen = projectedTouch.length() * sign(dot)

        gizmo.layer?.run {
            // For example, anchor (0,0), axis (1,0), touch (200,50) and size.x 100 give signedLen
            // 200 and scale.x 2. The translation becomes (100,0), halfway between the anchor and
            // the dragged edge.
            when (edge) {
                Edge.Left,
                Edge.Right -> {
                    layerData.scale.x = signedLen / size.x
                }

                Edge.Top,
                Edge.Bottom -> {
                    layerData.scale.y = signedLen / size.y
                }
            }
            layerData.translation.set(
                anchor.x + axis.x * signedLen * 0.5f,
                anchor.y + axis.y * signedLen * 0.5f
            )
            // Refreshing the segment at once keeps the drawn edge and the hit area on the new
            // edge. With no layer, nothing changes and scroll returns false.
            updateTransform()
        } ?: return false
        return true
    }

    enum class Edge {
        Left, Right, Top, Bottom
    }
}
