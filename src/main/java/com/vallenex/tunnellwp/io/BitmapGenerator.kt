/*
 * Renders wallpaper layers into a square, transparent bitmap whose drawing origin sits at its
 * centre. generateTexture starts from stored layer data. It loads each layer's image through a
 * blocking request, then wraps the image in an ImageLayer before drawing it. drawLayersToBitmap
 * draws layer objects that already exist. Both methods share one paint and draw layers in list
 * order, so later layers cover earlier ones.
 */
package com.vallenex.tunnellwp.io

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.vallenex.tunnellwp.editor.layers.ImageLayer
import com.vallenex.tunnellwp.editor.layers.Layer
import com.vallenex.tunnellwp.utils.Logger
import com.bumptech.glide.Glide

import java.util.concurrent.ExecutionException

import net.teltanex.facepaint.layers.LayerData

object BitmapGenerator {

    /**
     * Side length in pixels of every bitmap produced here.
     */
    const val TEXTURE_SIZE = 1024
    const val THUMBNAIL_SIZE = 256

    /**
     * Anti-aliased, bitmap-filtered paint passed to each layer draw in both methods.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val overlayPaint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG
        xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Waits on each layer's image load, so it blocks its thread. An interrupt propagates to the
     * caller. A failed or null load is only logged, and that layer is left out of the texture.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun generateTexture(context: Context, layerDataList: List<LayerData>): Bitmap {
        val textureBitmap = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(textureBitmap)
        // Moves the origin to the centre, which is (512, 512) for a 1024 texture, so layer
        // positions are measured from there.
        canvas.translate(textureBitmap.width / 2f, textureBitmap.height / 2f)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        layerDataList.forEach { layerData ->
            val futureTarget = ImageLayer.loadBitmap(context, layerData.uri)
            if (futureTarget != null) {
                try {
                    // blocks until Glide has loaded the layer image
                    futureTarget.get()?.let { bitmap ->
                        val imageLayer = ImageLayer(bitmap, layerData)
                        imageLayer.draw(canvas, paint)
                    } ?: Logger.e("error unable to load bitmap: ${layerData.uri}")
                } catch (e: ExecutionException) {
                    Logger.e("error unable to load bitmap: ${layerData.uri}", e)
                } finally {
                    // Releases the load request whether drawing succeeded, returned no bitmap or
                    // threw.
                    Glide.with(context).clear(futureTarget)
                }
            } else {
                Logger.e("error unable to load asset: ${layerData.uri}")
            }
        }
        return textureBitmap
    }

    fun drawLayersToBitmap(context: Context, layerList: List<Layer>): Bitmap {
        val textureBitmap = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(textureBitmap)
        canvas.translate(textureBitmap.width / 2f, textureBitmap.height / 2f)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Unlike generateTexture, this does no loading; each layer must already hold its image.
        layerList.forEach { layer -> layer.draw(canvas, paint) }
        return textureBitmap
    }
}
