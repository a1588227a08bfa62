/*
 * Draws a list of layers inside a fixed square canvas and lets the user pan, pinch-zoom, select
 * layers and edit them through a gizmo. Layers use canvas coordinates from -512 to 512, and
 * viewTransform maps them to the screen. rectTransform is the fitted view that onSizeChanged
 * computes; double-tap resets viewTransform to it. Touch events go to a scale detector and a
 * gesture detector. Single-finger drags are offered to the gizmo first, so they pan the view only
 * if the gizmo does not use them. A tap only reports the layer under the finger; the selection
 * changes when the caller calls setSelectedLayer.
 */
package com.vallenex.tunnellwp.editor

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.editor.actions.TransformAction
import com.vallenex.tunnellwp.editor.gizmo.Gizmo
import com.vallenex.tunnellwp.editor.layers.Layer
import com.vallenex.tunnellwp.utils.Logger

class EditorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val screenRect = RectF()
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = resources.getColor(R.color.color_on_surface)
        strokeWidth = 1f * density
    }
    private val backgroundPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val overlayRectPaint = Paint()
    /**
     * The editable area in canvas units: 1024 wide, centered on the origin.
     */
    private val canvasRect = RectF(-512f, -512f, 512f, 512f)

    private val touchPoint = PointF()

    var layers: List<Layer> = listOf()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The fitted view that double-tap restores; viewTransform holds the current pan and zoom.
     */
    private val rectTransform: Matrix = Matrix()
    private val viewTransform = Matrix()
    private val tmpRect = RectF()
    private val tmpMatrix = Matrix()
    private val tmpValues = FloatArray(9)
    private val tmpPoint = FloatArray(2)
    private val gizmo = Gizmo(context)

    private val gestureDetector = GestureDetector(context, EditorGestureListener())
    private val scaleGestureDetector = ScaleGestureDetector(context, ViewportGestureListener())

    /**
     * Zoom-out limit: half the fitted scale.
     */
    private var minViewScale = 1f

    private var _selectedLayer: Layer? = null

    var onSelectionChangeListener: ((Layer?) -> Unit)? = null

    init {
        BitmapFactory.Options().inScaled = false
        // checkerboard tile shown behind the layers
        val bitmap = context.resources.getDrawable(R.drawable.tiled_source, context.theme)
            .toBitmap(32, 32)
        backgroundPaint.shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        overlayRectPaint.color = Color.argb(128, 64, 64, 64)
    }

    private fun getScreenRect(): RectF {
        return screenRect.apply { set(0f, 0f, width.toFloat(), height.toFloat()) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val padding = 36f * density
        val paddedRect = RectF(
            canvasRect.left - padding,
            canvasRect.top - padding,
            canvasRect.right + padding,
            canvasRect.bottom + padding
        )
        // CENTER keeps the aspect ratio. For example, with density 2 the padded rect spans
        // -584..584, so on a 1080-px-wide view the scale is about 0.925 and minViewScale about
        // 0.462.
        rectTransform.setRectToRect(paddedRect, getScreenRect(), Matrix.ScaleToFit.CENTER)
        viewTransform.set(rectTransform)
        rectTransform.getValues(tmpValues)
        // Reading MSCALE_X alone is enough because setRectToRect produces only scale and
        // translation.
        minViewScale = tmpValues[Matrix.MSCALE_X] * 0.5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = canvas.save()
        // Everything up to the restore is drawn in canvas coordinates.
        canvas.concat(viewTransform)

        canvas.drawRect(canvasRect, backgroundPaint)
        for (layer: Layer in layers) {
            layer.draw(canvas, bitmapPaint)
        }

        // Four bands out to ±2048 surround the canvas without overlapping and dim any part of a
        // layer that lies outside it.
        canvas.drawRect(-2048f, -2048f, canvasRect.right, canvasRect.top, overlayRectPaint)
        canvas.drawRect(canvasRect.right, -2048f, 2048f, canvasRect.bottom, overlayRectPaint)
        canvas.drawRect(canvasRect.left, canvasRect.bottom, 2048f, 2048f, overlayRectPaint)
        canvas.drawRect(-2048f, canvasRect.top, canvasRect.left, 2048f, overlayRectPaint)

        // The border is drawn after the dimming, so it stays at full strength.
        canvas.drawRect(canvasRect, strokePaint)

        canvas.restoreToCount(count)

        // The gizmo draws after the restore, in screen space, and gets the transform to place
        // itself.
        gizmo.draw(canvas, viewTransform)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Ends any gizmo drag before the detectors see the release.
        if (event?.action == MotionEvent.ACTION_UP) {
            gizmo.touchUp()
        }
        val processed =
            scaleGestureDetector.onTouchEvent(event) or gestureDetector.onTouchEvent(event)

        if (processed) {
            invalidate()
        }
        return processed
    }

    fun setOnSaveTransformActionListener(listener: (TransformAction) -> Unit) {
        gizmo.onSaveTransformActionListener = listener
    }

    fun setSelectedLayer(layer: Layer?) {
        _selectedLayer = layer
        gizmo.layer = _selectedLayer
        invalidate()
        Logger.d("selectedLayerId = ${_selectedLayer?.id}")
    }

    fun getSelectedLayer(): Layer? = _selectedLayer

    private inner class EditorGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true keeps the rest of the gesture coming to this view.
            gizmo.touchDown(viewTransform, e)
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // The inverted transform maps the screen tap back into canvas coordinates for the hit
            // test.
            viewTransform.invert(tmpMatrix)
            tmpPoint[0] = e.x
            tmpPoint[1] = e.y
            tmpMatrix.mapPoints(tmpPoint)
            val selected: Layer? =
                layers.findLast { it.intersectsCanvasSpace(tmpPoint[0], tmpPoint[1]) }
            onSelectionChangeListener?.invoke(selected)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            viewTransform.set(rectTransform)
            return true
        }

        override fun onScroll(
            e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float
        ): Boolean {
            // Multi-finger scrolls skip the gizmo and always pan.
            if (e2.pointerCount == 1 && gizmo.onScroll(
                    viewTransform, e1, e2, distanceX, distanceY
                )
            ) {
                return true
            }

            tmpRect.set(-2048f, -2048f, 2048f, 2048f)
            viewTransform.mapRect(tmpRect)

            // distanceX is the old position minus the new one, so the pan is -distanceX, clamped
            // so the ±2048 area never leaves a gap at the view edge. Example: with the mapped left
            // edge at -10 and distanceX -30, -10+30 = 20 > 0, so dx = 10 and the edge stops at 0.
            val dx =
                if ((tmpRect.left - distanceX) > 0f) -(tmpRect.left) else if ((tmpRect.right - distanceX) < width) (width - tmpRect.right) else -distanceX
            val dy =
                if ((tmpRect.top - distanceY) > 0f) -(tmpRect.top) else if ((tmpRect.bottom - distanceY) < height) (height - tmpRect.bottom) else -distanceY

            viewTransform.postTranslate(dx, dy)

            return true
        }
    }

    private inner class ViewportGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            detector?.also {
                viewTransform.getValues(tmpValues)
                // Zoom is applied only if the result stays above minViewScale, and it scales about
                // the gesture focus so that point stays put.
                if (tmpValues[Matrix.MSCALE_X] * it.scaleFactor > minViewScale) viewTransform.postScale(
                    it.scaleFactor, it.scaleFactor, it.focusX, it.focusY
                )
            }
            // Returning true makes the next scaleFactor relative to this event.
            return true
        }
    }
}
