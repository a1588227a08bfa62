/*
 * Moves the whole layer when a drag starts inside the layer's padded rectangle. It has no visual,
 * so updateTransform and draw do nothing, and it reads the gizmo's matrices for every hit test and
 * drag.
 */
package com.vallenex.tunnellwp.editor.gizmo

import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF

import com.vallenex.tunnellwp.math.add
import com.vallenex.tunnellwp.math.mapPoint
import com.vallenex.tunnellwp.math.mapVector

class LayerRectHandle(
    gizmo: Gizmo
) : Handle(gizmo) {
    private val touchLayerSpace = PointF()
    private val layerRect = RectF()
    private val scaledOffset = PointF()

    override fun touchDown(point: PointF): Boolean = intersectLayerRect(point)

    override fun scroll(prev: PointF, current: PointF, distanceX: Float, distanceY: Float): Boolean {
        gizmo.layer?.let {
            // The distances are negated so the offset follows the finger. They are then mapped
            // from screen into canvas units as a vector, so view zoom scales the movement down.
            scaledOffset.set(-distanceX, -distanceY)
            gizmo.screenToCanvasMatrix.mapVector(scaledOffset)
            it.layerData.translation.add(scaledOffset)
            return true
        }
        return false
    }

    override fun draw(canvas: Canvas) {
    }

    override fun updateTransform() {
    }

    private fun intersectLayerRect(point: PointF): Boolean {
        gizmo.layer?.let {
            touchLayerSpace.set(point)
            gizmo.screenToLayerMatrix.mapPoint(touchLayerSpace)
            val touchPadding = gizmo.touchRectPadding
            // The rectangle is in layer space. For example, a 200x100 layer with 8 px padding
            // spans 8..192 by 8..92. A layer smaller than twice the padding gives an empty
            // rectangle, which contains no point.
            layerRect.set(
                touchPadding,
                touchPadding,
                it.size.x - touchPadding,
                it.size.y - touchPadding
            )
            return layerRect.contains(touchLayerSpace.x, touchLayerSpace.y)
        }
        return false
    }
}
