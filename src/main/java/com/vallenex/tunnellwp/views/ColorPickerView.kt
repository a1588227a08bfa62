/*
 * Holds the picked colour as one HSV triple; setCurrentColor overwrites it and touches change it
 * in place. onSizeChanged lays out the square and the bar, which onDraw paints and onTouchEvent
 * maps back to hue, saturation and value. Each touch step redraws and sends Color.HSVToColor(hsv)
 * to the listener. setCurrentColor redraws without notifying the listener.
 */
package com.vallenex.tunnellwp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * A saturation/brightness square with a hue bar on its right. A touch in the square picks
 * saturation (left to right) and brightness (top to bottom), a touch in the bar picks the hue (top
 * to bottom); the current colour is marked in both.
 */
class ColorPickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    fun interface OnColorChangeListener {
        fun onColorChanged(color: Int)
    }

    private val density = resources.displayMetrics.density
    private val hueBarWidth = 32f * density
    private val spacing = 8f * density
    /**
     * Hue runs 0..360, saturation and value 0..1. The starting triple is full red.
     */
    private val hsv = floatArrayOf(0f, 1f, 1f)
    private val svRect = RectF()
    private val hueRect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = Color.WHITE
    }
    /**
     * Decided on ACTION_DOWN and kept for the whole gesture, so a drag that starts in the bar
     * keeps setting hue even when it crosses into the square.
     */
    private var touchingHue = false
    private var listener: OnColorChangeListener? = null

    fun setCurrentColor(color: Int) {
        Color.colorToHSV(color, hsv)
        invalidate()
    }

    fun setListener(listener: OnColorChangeListener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        hueRect.set(w - paddingRight - hueBarWidth, paddingTop.toFloat(), (w - paddingRight).toFloat(), (h - paddingBottom).toFloat())
        svRect.set(paddingLeft.toFloat(), paddingTop.toFloat(), hueRect.left - spacing, (h - paddingBottom).toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val hueColor = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        // A white-to-hue gradient across (saturation) is multiplied by a white-to-black gradient
        // down (value). Each point therefore shows the current hue at that saturation and value.
        paint.shader = ComposeShader(
            LinearGradient(0f, svRect.top, 0f, svRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
            LinearGradient(svRect.left, 0f, svRect.right, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP),
            PorterDuff.Mode.MULTIPLY
        )
        canvas.drawRect(svRect, paint)
        // Seven stops at 0, 60 … 360 degrees, spread evenly, so the point hsv[0] / 360 of the way
        // down the bar shows that hue, where the marker is drawn.
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        paint.shader = LinearGradient(0f, hueRect.top, 0f, hueRect.bottom, hues, null, Shader.TileMode.CLAMP)
        canvas.drawRect(hueRect, paint)
        paint.shader = null

        val hueY = hueRect.top + hsv[0] / 360f * hueRect.height()
        canvas.drawRect(hueRect.left, hueY - spacing / 4f, hueRect.right, hueY + spacing / 4f, markerPaint)
        canvas.drawCircle(
            svRect.left + hsv[1] * svRect.width(), svRect.top + (1f - hsv[2]) * svRect.height(),
            spacing, markerPaint
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // The bar's hit area reaches half a spacing to the left of the bar, into the gap.
            MotionEvent.ACTION_DOWN -> touchingHue = event.x >= hueRect.left - spacing / 2f
            // A move falls through to the colour update. Every other action, ACTION_UP included,
            // returns before it.
            MotionEvent.ACTION_MOVE -> Unit
            else -> return true
        }
        if (touchingHue) {
            hsv[0] = fraction(event.y, hueRect.top, hueRect.bottom) * 360f
        } else {
            hsv[1] = fraction(event.x, svRect.left, svRect.right)
            hsv[2] = 1f - fraction(event.y, svRect.top, svRect.bottom)
        }
        invalidate()
        listener?.onColorChanged(Color.HSVToColor(hsv))
        return true
    }

    /**
     * Clamps the result so a touch outside a rectangle pins to its edge. For example, y 150 in
     * 100..300 gives 0.25. A rectangle with no size, as before layout, gives 0 instead of a
     * division by zero.
     */
    private fun fraction(value: Float, start: Float, end: Float): Float =
        if (end > start) min(1f, max(0f, (value - start) / (end - start))) else 0f
}
