/*
 * Maps texture uris onto the texture assets bundled with the app. It keeps one shared instance
 * whose asset lists are read once, at construction. getInstance builds that instance lazily from
 * the context's asset manager. resolveTextureUri returns the matching bundled uri and passes other
 * uris through unchanged.
 */
package com.vallenex.tunnellwp.io.assets

import android.content.Context
import android.content.res.AssetManager
import android.net.Uri

/**
 * Utility for resolving texture uris into bundled asset uris
 */
class AssetResolver private constructor(assetManager: AssetManager) {

    val textureList: List<Uri> = Assets.getTextureUriList(assetManager)
    val templateList: List<Uri> = Assets.getTemplateUriList(assetManager)
    val hdPatternList: List<Uri> = Assets.getUriList(assetManager, Assets.HD_PATTERNS_DIRECTORY)

    fun resolveTextureUri(uri: String?): Uri? {
        return if (uri != null) resolveTextureUri(Uri.parse(uri)) else null
    }

    /**
     * Texture asset uris resolve first by exact path, then by file name alone. The first match in
     * list order is returned, or null when nothing matches.
     */
    fun resolveTextureUri(uri: Uri): Uri? {
        return if (isTextureAssetUri(uri)) {
            val assetUri = textureList.firstOrNull { it.path == uri.path }
            assetUri ?: textureList.firstOrNull {
                uri.lastPathSegment == it.lastPathSegment
            }
        } else uri
    }

    companion object {
        private var cachedInstance: AssetResolver? = null

        private fun isTextureAssetUri(uri: Uri): Boolean {
            // Needs at least three segments, as in android_asset/textures/a.png.
            return uri.pathSegments.size > 2 && uri.pathSegments[0] == Assets.ASSET_PATH_SEGMENT && uri.pathSegments[1] == Assets.TEXTURES_DIRECTORY
        }

        fun getInstance(context: Context): AssetResolver {
            // Checks again inside the lock so concurrent first calls build only one instance.
            return cachedInstance ?: synchronized(this) {
                cachedInstance ?: AssetResolver(context.assets).also { cachedInstance = it }
            }
        }
    }

}
