/*
 * Glide model loader that accepts only Uris approved by ProjectRepository.isUserImageUri, and
 * passes each one to a UserImageDataFetcher that supplies its InputStream.
 */
package net.teltanex.facepaint.glide

import android.content.Context
import android.net.Uri

import com.vallenex.tunnellwp.glide.UserImageDataFetcher
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

import java.io.InputStream

class UserImageModelLoader(private val context: Context) : ModelLoader<Uri, InputStream> {

    override fun buildLoadData(model: Uri, width: Int, height: Int, options: Options): ModelLoader.LoadData<InputStream> {
        // Width, height and options are ignored, so the cache key depends on the Uri alone. The
        // same Uri requested at two sizes gets the same key.
        return ModelLoader.LoadData<InputStream>(ObjectKey(model), UserImageDataFetcher(context, model))
    }

    /**
     * Glide skips this loader for any Uri that returns false here.
     */
    override fun handles(model: Uri): Boolean {
        return ProjectRepository.isUserImageUri(model)
    }
}
