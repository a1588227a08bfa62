/*
 * Hands a bitmap loaded by Glide to a lambda. onLoadCleared does nothing, so the receiver must
 * stop using the bitmap once Glide clears the request, as CustomTarget requires.
 */
package com.vallenex.tunnellwp.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Hands the loaded bitmap to onBitmapReady.
 */
class BitmapTarget(private val onBitmapReady: (Bitmap) -> Unit) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        onBitmapReady(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
