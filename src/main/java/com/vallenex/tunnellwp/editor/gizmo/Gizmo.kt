/*
 * Draws a set of handles over the selected layer, routes touch gestures to them, and reports the
 * layer's transform from before and after each drag. Every draw, touchDown and onScroll call first
 * rebuilds the shared matrices from the view transform and the layer's transform, and the handles
 * read those matrices through their gizmo reference. touchDown picks the active handle, onScroll
 * passes the drag to it and records the pre-drag transform on the first consumed scroll, and
 * touchUp sends the TransformAction to the listener and resets. Sizes and stroke widths are scaled
 * by screen density, and all handles share the same paints.
 */
package com.vallenex.tunnellwp.editor.gizmo

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.util.TypedValue
import android.view.MotionEvent

import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.editor.actions.Transform
import com.vallenex.tunnellwp.editor.actions.TransformAction
import com.vallenex.tunnellwp.editor.layers.Layer
import com.vallenex.tunnellwp.math.mapPoint

class Gizmo(context: Context) {
    private val density = context.resources.displayMetrics.density

    private val rotateDrawable =
        context.resources.getDrawable(R.drawable.ic_rotate_24dp, context.theme)

    internal val rotateHandleRadius = 24f * density
    internal val cornerRadius = 16f * density
    internal val edgeIntersectDistance = 10f * density

    /**
     * LayerRectHandle shrinks its hit rectangle by this amount, which leaves a thin strip just
     * inside the layer border to the edge handles tried after it.
     */
    internal val touchRectPadding = 4f * density

    internal val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    internal val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    internal val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    internal val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    internal val shadowColor = Color.BLACK
    internal val circleColor = getThemeAttribute(context, R.attr.colorSecondary)
    internal val lineColor = context.resources.getColor(R.color.gizmoLineColor)
    /**
     * OUTER blur paints only the halo outside a shape, so it can serve as a drop shadow beneath
     * the real stroke.
     */
    internal val shadowMaskFilter = BlurMaskFilter(2 * density, BlurMaskFilter.Blur.OUTER)
    /**
     * Called from touchUp at most once per gesture, with the layer and its transforms from before
     * and after the drag.
     */
    var onSaveTransformActionListener: ((TransformAction) -> Unit)? = null

    /**
     * layerToScreen is the view transform times the layer transform, and the two screenTo*
     * matrices are their inverses.
     */
    internal val layerToScreenMatrix = Matrix()
    internal val screenToLayerMatrix = Matrix()
    internal val screenToCanvasMatrix = Matrix()
    internal val canvasToScreenMatrix = Matrix()

    /**
     * Handles draw in array order and are hit-tested in reverse, so corners win over the layer
     * body, which wins over edges, which win over the rotate knob.
     */
    private val handles = arrayOf(
        RotateHandle(this, rotateDrawable),
        EdgeHandle(this, EdgeHandle.Edge.Left),
        EdgeHandle(this, EdgeHandle.Edge.Right),
        EdgeHandle(this, EdgeHandle.Edge.Top),
        EdgeHandle(this, EdgeHandle.Edge.Bottom),
        LayerRectHandle(this),
        CornerHandle(this, CornerHandle.Corner.TopLeft),
        CornerHandle(this, CornerHandle.Corner.TopRight),
        CornerHandle(this, CornerHandle.Corner.BottomLeft),
        CornerHandle(this, CornerHandle.Corner.BottomRight)
    )

    var layer: Layer? = null
    /**
     * Stays null outside a drag; onScroll sets it once the drag really changes something.
     */
    private var startTransform: Transform? = null

    private var activeHandle: Handle? = null

    private val prevTouchPoint = PointF()
    private val touchPoint = PointF()
    private val touchLayerSpace = PointF()
    private val scaledOffset = PointF()

    init {
        linePaint.apply {
            style = Paint.Style.STROKE
            color = lineColor
            strokeWidth = 2 * density
        }
        circlePaint.apply {
            style = Paint.Style.FILL
            color = circleColor
        }
        cornerPaint.apply {
            style = Paint.Style.FILL
            color = circleColor
        }
        edgePaint.apply {
            style = Paint.Style.STROKE
            // Three times the 2 dp line width, so edges draw as 6 dp rounded bars.
            strokeWidth = linePaint.strokeWidth * 3
            strokeCap = Paint.Cap.ROUND
            color = lineColor
        }
    }

    private fun updateHandles(viewTransform: Matrix) {
        canvasToScreenMatrix.set(viewTransform)
        // Matrix.invert leaves its target untouched when the source cannot be inverted, so the
        // inverse then keeps its previous value.
        canvasToScreenMatrix.invert(screenToCanvasMatrix)

        layer?.let {
            layerToScreenMatrix.set(viewTransform)
            // preConcat applies the layer transform to a point before the view transform, which
            // maps layer space to canvas and then to screen.
            layerToScreenMatrix.preConcat(it.transform)
            layerToScreenMatrix.invert(screenToLayerMatrix)
            // Handles must recompute their screen geometry here, because draw and hit tests use
            // the positions cached by this call.
            handles.forEach { h -> h.updateTransform() }
        }
    }

    fun draw(canvas: Canvas, viewTransform: Matrix) {
        layer?.let {
            updateHandles(viewTransform)
            handles.forEach { h -> h.draw(canvas) }
        }
    }

    fun touchDown(
        viewTransform: Matrix,
        e: MotionEvent
    ): Boolean {
        // Returns true when a handle claims the touch or the point falls inside the layer's own
        // local-space test. With no layer selected it returns false.
        layer?.let {
            updateHandles(viewTransform)
            prevTouchPoint.set(e.x, e.y)
            touchPoint.set(e.x, e.y)
            // handles drawn last get the first chance to take the touch
            activeHandle = ((handles.indices.reversed().firstOrNull { i ->
                handles[i].touchDown(
                    touchPoint
                )
            })
                ?.let { i -> handles[i] })
            if (activeHandle != null) {
                return true
            }

            // No handle claimed the touch, so the point is moved into layer space to test the
            // layer's shape.
            touchLayerSpace.set(touchPoint)
            screenToLayerMatrix.mapPoint(touchLayerSpace)
            return it.intersectsLocalSpace(touchLayerSpace)
        }

        return false
    }

    fun onScroll(
        viewTransform: Matrix,
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        layer?.let {
            updateHandles(viewTransform)
            prevTouchPoint.set(e1.x, e1.y)
            touchPoint.set(e2.x, e2.y)
            // The snapshot must be taken before scroll runs, because handles change layerData in
            // place and reading it afterwards would record the moved state.
            val before = if (startTransform == null) Transform().also { t -> t.setFromLayer(it) } else null
            // Without an active handle the scroll is not consumed and the layer stays put.
            val consumed = activeHandle?.scroll(prevTouchPoint, touchPoint, distanceX, distanceY)
                ?: false
            // This is captured once per gesture, as the layer was before the first consumed scroll.
            // A tap without a consumed scroll leaves it null, so no action is saved.
            if (startTransform == null && consumed) {
                startTransform = before
            }
            return consumed
        }
        return false
    }

    fun touchUp() {
        saveTransformActionIfNeeded()
        startTransform = null
    }

    private fun saveTransformActionIfNeeded() {
        if (layer == null) {
            return
        }
        startTransform?.let { st ->
            val endTransform = Transform().also { t -> t.setFromLayer(layer!!) }
            onSaveTransformActionListener?.invoke(TransformAction(layer!!, st, endTransform))
        }
    }

    companion object {
        /**
         * Rounds to the nearest multiple of 1/snapTo, for example snap(12.34, 5f) is round(61.7) =
         * 62, divided by 5, which gives 12.4.
         */
        fun snap(value: Float, snapTo: Float): Float {
            return Math.round(value * snapTo) / snapTo
        }

        private fun getThemeAttribute(context: Context, attr: Int): Int {
            val typedValue = TypedValue()
            val resolved = context.theme.resolveAttribute(attr, typedValue, true)
            // Falls back to white when the theme does not define the attribute.
            return if (resolved) typedValue.data else Color.WHITE
        }
    }
}
