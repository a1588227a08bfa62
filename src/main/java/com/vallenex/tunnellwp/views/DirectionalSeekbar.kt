/*
 * Draws a slider made of a text label, a horizontal bar with a colored progress segment and a
 * round thumb, and turns horizontal drags into a progress value passed to a callback. In
 * directional mode progress runs from -1 to 1 around the bar's center, with minus and plus marks
 * drawn on the label row. Otherwise progress runs from 0 to 1 starting at the bar's left end.
 * onDraw and onTouchEvent both compute the bar geometry from the current width and padding, so the
 * drawn thumb and the touch mapping match.
 */
package com.vallenex.tunnellwp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.vallenex.tunnellwp.R
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DirectionalSeekbar : View {

    private var barWidth = 0f
    private var centerX = 0f
    private var label: String? = null
    private var labelColor = 0
    private var listener: ((progress: Float) -> Unit)? = null
    private var progressColor = 0
    private var strokePaint: Paint? = null
    private var strokeWidth = 0f
    private var symbolWidth = 0f
    private var textBounds: Rect? = null
    private var textPaint: TextPaint? = null
    private var textSize = 0f
    private var thumbPaint: Paint? = null
    private var thumbPos: PointF? = null
    private var thumbRadius = 0f
    private var touchPoint: PointF? = null
    private var touched = false
    private var useDirectional = false
    private var thumbSize = 20f
    private var thumbColor = Color.DKGRAY
    private var barColor = Color.GRAY
    /**
     * Starts at 1, which places the thumb at the bar's right end in both modes.
     */
    private var progress = 1f
    private val minus = "-"
    private val plus = "+"
    private val spacing = 6f

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.DirectionalSeekbar, defStyle, 0
        )

        useDirectional = a.getBoolean(R.styleable.DirectionalSeekbar_useDirectional, true)
        thumbColor = a.getColor(R.styleable.DirectionalSeekbar_thumbColor, thumbColor)
        // Progress and label colors fall back to the thumb color, so the thumb color must be read
        // before them.
        progressColor = thumbColor
        labelColor = thumbColor
        progressColor = a.getColor(R.styleable.DirectionalSeekbar_progressColor, progressColor)
        labelColor = a.getColor(R.styleable.DirectionalSeekbar_labelColor, labelColor)
        label = a.getString(R.styleable.DirectionalSeekbar_label) ?: "Label"
        barColor = a.getColor(R.styleable.DirectionalSeekbar_barColor, barColor)
        thumbSize = a.getDimensionPixelSize(R.styleable.DirectionalSeekbar_thumbSize, thumbSize.toInt()).toFloat()
        // Text size, thumb radius and the default stroke width all come from thumbSize; with the
        // 20 px default the stroke is 12 px unless the strokeWidth attribute overrides it.
        textSize = thumbSize
        thumbRadius = thumbSize / 2f
        strokeWidth = thumbSize * 0.6f
        strokeWidth = a.getDimensionPixelSize(R.styleable.DirectionalSeekbar_strokeWidth, strokeWidth.toInt()).toFloat()

        a.recycle()

        setupPaints()
        setUpPoints()
    }

    private fun setupPaints() {
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint!!.textSize = textSize
        textPaint!!.color = labelColor
        textPaint!!.textAlign = Paint.Align.CENTER

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        strokePaint!!.style = Paint.Style.STROKE
        strokePaint!!.strokeCap = Paint.Cap.ROUND
        strokePaint!!.strokeWidth = strokeWidth

        thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        thumbPaint!!.style = Paint.Style.FILL
        thumbPaint!!.color = thumbColor
    }

    private fun setUpPoints() {
        thumbPos = PointF()
        touchPoint = PointF()
        textBounds = Rect()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Width is at least MIN_WIDTH, then widened to fit the label plus a symbol and spacing on
        // each side; a 60 px label with 10 px symbols needs 60 + (6 + 10) * 2 = 92 px plus
        // padding.
        if (desiredWidth < MIN_WIDTH) {
            desiredWidth = MIN_WIDTH
        }
        textPaint!!.getTextBounds(label!!, 0, label!!.length, textBounds)
        symbolWidth = textPaint!!.measureText(plus)
        val calculatedWidth =
            (textBounds!!.width() + (spacing + symbolWidth) * 2 + paddingLeft + paddingRight).toInt()
        // In AT_MOST mode the computed content width is used even when the parent offers more
        // room.
        if (calculatedWidth > desiredWidth || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            desiredWidth = calculatedWidth
        }

        setMeasuredDimension(
            desiredWidth,
            (thumbSize + spacing + textBounds!!.height() + paddingTop + paddingBottom).toInt()
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        centerX = centerX()
        barWidth = calcBarWidth()
        if (useDirectional) {
            // Example: width 200, no padding and thumbSize 20 give barWidth 180 and centerX 100;
            // progress 0.5 puts the thumb at 100 + 0.5 * 90 = 145 in directional mode, or at 10 +
            // 0.5 * 180 = 100 otherwise.
            thumbPos!!.x = centerX + progress * (barWidth / 2f)
        } else {
            thumbPos!!.x = centerX - barWidth / 2f + progress * barWidth
        }
        thumbPos!!.y = height.toFloat() - paddingBottom - thumbRadius

        // textBounds.top is negative for glyphs above the baseline, so this puts the top of the
        // label at the top padding.
        val textY = (paddingTop - textBounds!!.top).toFloat()
        canvas.drawText(label!!, centerX, textY, textPaint!!)
        if (useDirectional) {
            // Text is center-aligned, so offsetting by half a symbol width lines the minus up with
            // the bar's left end and the plus with its right end.
            canvas.drawText(minus, paddingLeft + thumbRadius + symbolWidth / 2f, textY, textPaint!!)
            canvas.drawText(plus, centerX + barWidth / 2f - symbolWidth / 2f, textY, textPaint!!)
        }

        strokePaint!!.color = barColor
        canvas.drawLine(
            centerX - barWidth / 2f, thumbPos!!.y,
            centerX + barWidth / 2f, thumbPos!!.y,
            strokePaint!!
        )

        strokePaint!!.color = progressColor
        // In directional mode the segment is filled from the center out to the thumb on either
        // side; otherwise it is filled from the left end.
        if (useDirectional) {
            canvas.drawLine(thumbPos!!.x, thumbPos!!.y, centerX, thumbPos!!.y, strokePaint!!)
        } else {
            canvas.drawLine(centerX - barWidth / 2f, thumbPos!!.y, thumbPos!!.x, thumbPos!!.y, strokePaint!!)
        }

        canvas.drawCircle(thumbPos!!.x, thumbPos!!.y, thumbRadius, thumbPaint!!)
    }

    private fun centerX(): Float {
        // The bar is inset by a thumb radius at each end, so a thumb at either extreme stays
        // inside the padding.
        return paddingLeft + thumbRadius + calcBarWidth() / 2f
    }

    private fun calcBarWidth(): Float {
        return width.toFloat() - paddingLeft - paddingRight - thumbSize
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchPoint!!.set(event.x, event.y)
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // only touches below the upper half of the label move the thumb
                touched = touchPoint!!.y > textBounds!!.height() / 2f
                if (touched) {
                    if (touchPoint!!.x < paddingLeft + thumbRadius) {
                        touchPoint!!.x = paddingLeft + thumbRadius
                    }
                    if (touchPoint!!.x > width.toFloat() - paddingRight - thumbRadius) {
                        touchPoint!!.x = width.toFloat() - paddingRight - thumbRadius
                    }
                    centerX = centerX()
                    // Inverse of the mapping in onDraw: with the example above, a touch at x = 145
                    // gives 135 / 180 * 2 - 1 = 0.5, or 0.75 in non-directional mode.
                    progress = if (useDirectional) {
                        (touchPoint!!.x - paddingLeft - thumbRadius) / calcBarWidth() * 2f - 1f
                    } else {
                        (touchPoint!!.x - paddingLeft - thumbRadius) / calcBarWidth()
                    }
                    // snap to the center in directional mode
                    if (abs(progress) < 0.1f && useDirectional) {
                        progress = 0f
                    }
                    invalidate()
                    listener?.invoke(progress)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touched) {
                    touched = false
                }
                return true
            }
            else -> return super.onTouchEvent(event)
        }
        // Returning true for ACTION_DOWN is what makes the view receive the MOVE and UP events
        // that follow.
        return true
    }

    fun setProgress(p: Float) {
        // The value is clamped to -1..1 in either mode; nothing is redrawn or reported here, so
        // the value shows on the next draw and the listener is not called.
        progress = min(1f, max(-1f, p))
    }

    fun setListener(listener: (progress: Float) -> Unit) {
        this.listener = listener
    }

    companion object {
        private var MIN_WIDTH = 120
    }
}
