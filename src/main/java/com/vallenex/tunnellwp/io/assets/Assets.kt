/*
 * Builds file uris under the android_asset root and lists bundled asset files as such uris.
 * Subdirectories are descended into, and a name counts as a directory only when it contains no
 * dot.
 */
package com.vallenex.tunnellwp.io.assets

import android.content.res.AssetManager
import android.net.Uri

object Assets {

    const val ASSET_PATH_SEGMENT = "android_asset"
    const val TEXTURES_DIRECTORY = "textures"
    const val HD_PATTERNS_DIRECTORY = "hd_patterns"
    const val FACE_MESH_MATERIAL = "face_paint_mesh.sfb"
    const val TEMPLATES_DIRECTORY = "templates"

    val ASSET_URI: Uri = Uri.Builder().scheme("file").authority("").appendPath(ASSET_PATH_SEGMENT).build()

    fun buildAssetUri(assetPath: String): Uri = Uri.withAppendedPath(ASSET_URI, assetPath)

    fun getTextureUriList(assetManager: AssetManager): List<Uri> =
        getUriList(assetManager, TEXTURES_DIRECTORY)

    fun getTemplateUriList(assetManager: AssetManager): List<Uri> = getUriList(
        assetManager,
        TEMPLATES_DIRECTORY
    )

    fun getUriList(assetManager: AssetManager, path: String): List<Uri> {
        // A null listing yields an empty list.
        val files = assetManager.list(path)
        // entries without an extension are treated as directories and listed recursively
        return files?.asList()?.flatMap {
            if (it.indexOf('.') == -1) {
                getUriList(assetManager, "$path/$it")
            } else {
                listOf(buildAssetUri("$path/$it"))
            }
        } ?: emptyList()
    }
}
