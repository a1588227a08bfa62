package com.vallenex.tunnellwp.utils

import android.graphics.BitmapFactory

object BitmapHelper {
    fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
    ): Int {
        // Raw height and width of image
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // An image no larger than the request keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight
                    && halfWidth / inSampleSize > reqWidth) {
                // Doubles while both halves still exceed the request, e.g. 4000x3000 to 1000x1000
                // gives 2, decoding 2000x1500.
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
