/*
 * Copies an image from a content Uri into app-private storage, scaled down toward
 * Prefs.IMAGE_SIZE. saveUserImage runs on the IO dispatcher and first decodes only the image
 * bounds, so calcSampleSize can choose a power-of-two inSampleSize. It then decodes the reduced
 * bitmap from a fresh stream and writes it with saveBitmapToFile. The result is a file Uri, or
 * null when the Uri cannot be opened or decoding yields no bitmap.
 */
package com.vallenex.tunnellwp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.vallenex.tunnellwp.preferences.Prefs
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BitmapUtils {

    fun saveBitmapToFile(bitmap: Bitmap, file: File) {
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdirs()
        }
        if (!file.exists()) {
            file.createNewFile()
        }

        // Compresses into memory first, then copies the bytes to the file; a .png extension
        // selects PNG, and any other extension selects JPEG.
        FileOutputStream(file).use { out ->
            ByteArrayOutputStream().use { mem ->
                val format = if (file.extension.equals("png", ignoreCase = true)) {
                    Bitmap.CompressFormat.PNG
                } else {
                    Bitmap.CompressFormat.JPEG
                }
                bitmap.compress(format, 100, mem)
                mem.writeTo(out)
            }
        }
    }

    /**
     * Doubles s while either half-dimension divided by s is still at least targetSize; for
     * example, 4000x3000 with a target of 1000 gives s = 4, which decodes to 1000x750.
     */
    private fun calcSampleSize(options: BitmapFactory.Options, targetSize: Int): Int {
        val w = options.outWidth
        val h = options.outHeight
        var s = 1
        if (w > targetSize || h > targetSize) {
            val iw = w / 2
            val ih = h / 2
            while (iw / s >= targetSize || ih / s >= targetSize) {
                s *= 2
            }
        }
        return s
    }

    suspend fun saveUserImage(context: Context, uri: Uri): Uri? {
        // The timestamped .png name gives each call its own file and makes saveBitmapToFile choose
        // PNG.
        val fileName = "userImg_${System.currentTimeMillis()}.png"
        val file = File(context.filesDir, fileName)
        return withContext(Dispatchers.IO) {
            if (!file.exists()) {
                Logger.d("creating texture file")
                file.createNewFile()
            }

            // First pass only reads the image bounds to pick a sample size
            val options = context.contentResolver.openInputStream(uri)?.use { inStream ->
                BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                    BitmapFactory.decodeStream(inStream, null, this)
                    inSampleSize = calcSampleSize(this, Prefs.IMAGE_SIZE)
                    inJustDecodeBounds = false
                }
            }

            if (options == null) {
                Logger.e("unable to open stream for uri <$uri>")
                return@withContext null
            } else {
                var fileUri: Uri? = null
                // A second stream is opened because the bounds pass consumed the first one.
                context.contentResolver.openInputStream(uri)?.use { inStream ->
                    val bitmap = BitmapFactory.decodeStream(inStream, null, options)
                    if (bitmap != null) {
                        saveBitmapToFile(bitmap, file)
                        fileUri = Uri.fromFile(file)
                    }
                }
                return@withContext fileUri
            }
        }
    }
}
