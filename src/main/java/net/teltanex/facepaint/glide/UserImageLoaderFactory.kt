/*
 * Gives Glide a factory for Uri-to-InputStream loaders. Each build call creates a new
 * UserImageModelLoader bound to the context passed in at construction.
 */
package net.teltanex.facepaint.glide

import android.content.Context
import android.net.Uri

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import java.io.InputStream

class UserImageLoaderFactory(private val context: Context) : ModelLoaderFactory<Uri, InputStream> {

    /**
     * The multi-factory is never consulted, so this loader does not delegate to other registered
     * loaders.
     */
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<Uri, InputStream> {
        return UserImageModelLoader(context)
    }

    override fun teardown() {

    }
}
