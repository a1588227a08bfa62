/*
 * Draws a bitmap as an editor layer on a 1024-unit canvas centred on 0,0, and tints it by
 * multiplying it with the layer colour. draw first calls the inherited updateTransform and paints
 * the bitmap. If the mapped image leaves part of the canvas uncovered, it repaints the bitmap
 * shifted one canvas width or height in each of the eight neighbouring directions, so the image
 * tiles. Hit tests send canvas points through the inverse matrix from that same update, then read
 * the alpha of the bitmap pixel underneath.
 */
package com.vallenex.tunnellwp.editor.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF

import androidx.core.math.MathUtils

import com.vallenex.tunnellwp.io.assets.AssetResolver
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget

import kotlin.math.min
import kotlin.math.roundToInt

import net.teltanex.facepaint.layers.LayerData

class ImageLayer(val bitmap: Bitmap, layerData: LayerData) : Layer(layerData) {
    /**
     * Rebuilt by onColorChanged. MULTIPLY keeps the bitmap's own shading, so a white pixel takes
     * on exactly the layer colour.
     */
    private var colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    private val tmp = FloatArray(2)
    private val offsetTransform = Matrix()
    /**
     * The canvas spans -512 to 512 on each axis, as canvasBounds below shows.
     */
    val canvasSize = 1024f
    private val canvasBounds = RectF(
        -canvasSize / 2f,
        -canvasSize / 2f,
        canvasSize / 2f,
        canvasSize / 2f
    )
    private val transformedBounds = RectF()

    init {
        // The pivot is the bitmap centre, so updateTransform places that centre at
        // layerData.translation: for a 200x100 bitmap the origin is (100, 50), and the translation
        // step subtracts it.
        origin.set(bitmap.width * .5f, bitmap.height * .5f)
        size.set(bitmap.width.toFloat(), bitmap.height.toFloat())
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.colorFilter = colorFilter
        updateTransform()
        canvas.drawBitmap(bitmap, transform, paint)
        // Bounds of the unshifted image in canvas space, used by the coverage test below.
        transformedBounds.set(0f, 0f, size.x, size.y)
        transform.mapRect(transformedBounds)
        // when the image doesn't cover the whole canvas, draw shifted copies so it wraps around
        if (!transformedBounds.contains(canvasBounds)) {
            updateOffsetTransform(-canvasSize, 0f)
            drawWrappedBitmap(canvas, paint)
            updateOffsetTransform(canvasSize, 0f)
            drawWrappedBitmap(canvas, paint)
            updateOffsetTransform(0f, -canvasSize)
            drawWrappedBitmap(canvas, paint)
            updateOffsetTransform(0f, canvasSize)
            drawWrappedBitmap(canvas, paint)

            updateOffsetTransform(-canvasSize, -canvasSize)
            drawWrappedBitmap(canvas, paint)
            updateOffsetTransform(-canvasSize, canvasSize)
            drawWrappedBitmap(canvas, paint)
            updateOffsetTransform(canvasSize, -canvasSize)
            drawWrappedBitmap(canvas, paint)
            updateOffsetTransform(canvasSize, canvasSize)
            drawWrappedBitmap(canvas, paint)
        }
        // Cleared so that later users of the shared Paint are not tinted.
        paint.colorFilter = null
    }

    /**
     * Reads transformedBounds as last set by updateOffsetTransform, so a shifted copy that lies
     * wholly off the canvas is skipped.
     */
    private fun drawWrappedBitmap(canvas: Canvas, paint: Paint) {
        if (transformedBounds.intersects(
                canvasBounds.left,
                canvasBounds.top,
                canvasBounds.right,
                canvasBounds.bottom
            )
        ) {
            canvas.drawBitmap(bitmap, offsetTransform, paint)
        }
    }

    /**
     * Uses the same scale-rotate-translate chain as updateTransform, with the offset added to the
     * final translation, so the shift is in canvas units whatever the rotation or scale. It also
     * refreshes transformedBounds for the next drawWrappedBitmap call.
     */
    fun updateOffsetTransform(offsetX: Float, offsetY: Float) {
        offsetTransform.reset()
        offsetTransform.preTranslate(
            layerData.translation.x - origin.x + offsetX,
            layerData.translation.y - origin.y + offsetY
        )
        offsetTransform.preRotate(layerData.rotation, origin.x, origin.y)
        offsetTransform.preScale(layerData.scale.x, layerData.scale.y, origin.x, origin.y)

        transformedBounds.set(0f, 0f, size.x, size.y)
        offsetTransform.mapRect(transformedBounds)
    }

    override fun onColorChanged() {
        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * A point counts as a hit only inside the bitmap rectangle and where the nearest pixel's alpha
     * exceeds 32 of 255. The clamp keeps rounding in range: x = 199.6 on a 200-wide bitmap rounds
     * to 200 and is clamped to 199.
     */
    override fun intersectsLocalSpace(x: Float, y: Float): Boolean {
        if (x > 0 && x < size.x && y > 0 && y < size.y) {
            val pixel = bitmap.getPixel(
                MathUtils.clamp(x.roundToInt(), 0, bitmap.width - 1),
                MathUtils.clamp(y.roundToInt(), 0, bitmap.height - 1)
            )
            return Color.alpha(pixel) > 32
        }
        return false
    }

    override fun intersectsCanvasSpace(x: Float, y: Float): Boolean {
        tmp[0] = x
        tmp[1] = y
        // inverse is refreshed only by updateTransform, so this tests against the transform as of
        // the last draw or explicit update.
        inverse.mapPoints(tmp)
        return intersectsLocalSpace(tmp[0], tmp[1])
    }

    override fun copy(): Layer = ImageLayer(bitmap, LayerData(layerData))

    /**
     * Scales uniformly so the shorter side spans the canvas: a 256x512 bitmap gets scale 4 and
     * becomes 1024x2048.
     */
    fun fitToCanvas() {
        val scale = canvasSize / min(size.x, size.y)
        layerData.scale.set(scale, scale)
    }

    companion object {
        /**
         * Returns null when the asset resolver yields no URI. Otherwise the FutureTarget fills
         * asynchronously, and its get() blocks until the bitmap is ready.
         */
        fun loadBitmap(context: Context, uri: String?): FutureTarget<Bitmap>? {
            val resolvedUri = AssetResolver.getInstance(context).resolveTextureUri(uri)
            return if (resolvedUri != null) {
                Glide.with(context).asBitmap().load(resolvedUri).submit()
            } else null
        }
    }


}
