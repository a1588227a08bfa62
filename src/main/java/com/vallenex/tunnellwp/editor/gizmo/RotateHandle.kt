/*
 * Lets the user rotate the layer by dragging a round knob placed beyond the layer's right edge.
 * updateTransform works out the knob position and the icon matrix in screen space. touchDown
 * hit-tests the knob and records the starting angle around the layer origin. scroll turns the
 * change in that angle into an absolute new rotation. draw paints a shadowed stem and circle, then
 * the icon.
 */
package com.vallenex.tunnellwp.editor.gizmo

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.core.graphics.drawable.toBitmap

import com.vallenex.tunnellwp.math.add
import com.vallenex.tunnellwp.math.dst2
import com.vallenex.tunnellwp.math.mapPoint
import com.vallenex.tunnellwp.math.mapVector
import com.vallenex.tunnellwp.math.nor
import com.vallenex.tunnellwp.math.scl
import com.vallenex.tunnellwp.math.sub

import kotlin.math.atan2

class RotateHandle(gizmo: Gizmo, rotateDrawable: Drawable) : Handle(gizmo) {
    private val radiansToDegrees = (180f / Math.PI).toFloat()

    /**
     * Captured in touchDown so that scroll sets an absolute rotation from the gesture start
     * instead of adding up per-event deltas.
     */
    private var startLayerRotation = 0f
    private var startAngle = 0f
    private val tmp = PointF()

    private val handleOffset = PointF()
    private val handleCenter = PointF()
    private val layerCenter = PointF()

    private val drawableMatrix = Matrix()
    private val drawablePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val drawableBitmap = rotateDrawable.toBitmap()

    override fun touchDown(point: PointF): Boolean {
        val intersect =
            handleCenter.dst2(point) <= gizmo.rotateHandleRadius * gizmo.rotateHandleRadius
        if (intersect) {
            tmp.set(point)
            // The angle is measured in screen space around the layer origin. With y pointing down,
            // positive angles turn clockwise, the same way as canvas rotation.
            tmp.sub(layerCenter)
            gizmo.layer?.let {
                startLayerRotation = it.layerData.rotation
                startAngle = atan2(tmp.y, tmp.x) * radiansToDegrees
                Log.d("RotateHandle", "startAngle = $startAngle, tmp = $tmp")
                return true
            }
        }
        return false
    }

    override fun scroll(prev: PointF, current: PointF, distanceX: Float, distanceY: Float): Boolean {
        gizmo.layer?.let {
            tmp.set(current)
            tmp.sub(layerCenter)
            val angle = atan2(tmp.y, tmp.x) * radiansToDegrees
            // For example, a start rotation of 30 with a start angle of 10 and a current angle of
            // 55 gives 75 before snapping. A jump in atan2 at ±180 shifts the result by 360, which
            // is the same orientation.
            it.layerData.rotation = Gizmo.snap(startLayerRotation + (angle - startAngle), 5f)

            Log.d("RotateHandle", "angle = $angle, tmp = $tmp")
            return true
        }
        return false
    }

    override fun updateTransform() {
        gizmo.layer?.let {
            // Layer-space anchor at the right edge and the origin's height. Both points are then
            // mapped to screen.
            handleCenter.set(it.size.x, it.origin.y)
            layerCenter.set(it.origin.x, it.origin.y)
        }

        gizmo.layerToScreenMatrix.mapPoint(handleCenter)
        gizmo.layerToScreenMatrix.mapPoint(layerCenter)

        // Maps the layer's x axis to a screen direction, so the knob is pushed outward along the
        // rotated, scaled edge by an amount based on twice its radius.
        handleOffset.set(1f, 0f)
        gizmo.layerToScreenMatrix.mapVector(handleOffset)
        handleCenter.add(handleOffset.nor().scl(gizmo.rotateHandleRadius * 2f))

        drawableMatrix.reset()
        val cx = drawableBitmap.width * 0.5f
        val cy = drawableBitmap.height * 0.5f
        // Makes the icon as wide as the radius. For example, a 96 px bitmap with a 48 px radius is
        // drawn at scale 0.5, filling half of the knob's width.
        val scale = gizmo.rotateHandleRadius / drawableBitmap.width
        // Pre-concatenation applies the steps to the bitmap in reverse order: scale about its
        // center, rotate with the layer, then move its center onto the knob.
        drawableMatrix.preTranslate(handleCenter.x - cx, handleCenter.y - cy)
        drawableMatrix.preRotate(gizmo.layer?.layerData?.rotation ?: 0f, cx, cy)
        drawableMatrix.preScale(scale, scale, cx, cy)
    }

    override fun draw(canvas: Canvas) {
        // These paints are shared with the gizmo's other handles, so their colours are saved here
        // and restored after the shadow pass.
        val savedLineColor = gizmo.linePaint.color
        val savedCircleColor = gizmo.circlePaint.color

        gizmo.linePaint.maskFilter = gizmo.shadowMaskFilter
        gizmo.linePaint.color = gizmo.shadowColor

        gizmo.circlePaint.maskFilter = gizmo.shadowMaskFilter
        gizmo.circlePaint.color = gizmo.shadowColor

        // The shadow pass draws first, in black with the outer blur, so the real stem and circle
        // cover everything except the halo.
        canvas.drawLine(
            handleCenter.x - handleOffset.x,
            handleCenter.y - handleOffset.y,
            handleCenter.x,
            handleCenter.y,
            gizmo.linePaint
        )
        canvas.drawCircle(
            handleCenter.x,
            handleCenter.y,
            gizmo.rotateHandleRadius,
            gizmo.circlePaint
        )

        gizmo.linePaint.maskFilter = null
        gizmo.linePaint.color = savedLineColor

        gizmo.circlePaint.maskFilter = null
        gizmo.circlePaint.color = savedCircleColor

        canvas.drawLine(
            handleCenter.x - handleOffset.x,
            handleCenter.y - handleOffset.y,
            handleCenter.x,
            handleCenter.y,
            gizmo.linePaint
        )
        canvas.drawCircle(
            handleCenter.x,
            handleCenter.y,
            gizmo.rotateHandleRadius,
            gizmo.circlePaint
        )

        canvas.drawBitmap(drawableBitmap, drawableMatrix, drawablePaint)
    }
}
