/*
 * Builds file names for layer files, exports, compressed projects, photos, videos and user images.
 * Most names wrap a timestamp with second resolution, so two calls within the same second give the
 * same name. User images are instead named after a hex id taken from their uri.
 */
package com.vallenex.tunnellwp.io

import android.content.UriMatcher
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.vallenex.tunnellwp.utils.Logger
import com.vallenex.tunnellwp.utils.UriUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FilenameGenerator {
    /**
     * Locale.US keeps the digits and format stable whatever the device locale is.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    fun buildLayersFilename() = "layers_${generateFilename()}.spj"

    fun buildExportedFilename() = buildExportedFilename("export_${generateFilename()}")

    fun buildExportedFilename(filename: String) = "$filename.sp"

    fun buildCompressedProjectFilename() = "project_${generateFilename()}.sp"

    fun buildPhotoFilename() = "photo_${generateFilename()}.jpg"

    fun buildUserImageFilename(uri: Uri): String {
        val externalContentUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        // Matches exactly one extra path segment after the images collection path and reports it
        // as code 101.
        uriMatcher.addURI(
            externalContentUri.authority,
            externalContentUri.path + "/*",
            101
        )
        Logger.d("building filename from ${UriUtils.buildInfoString(uri)}")
        // media store uris use their numeric id, other uris fall back to a path hash
        val id = if (uriMatcher.match(uri) == 101) {
            val parts = uri.pathSegments
            val baseParts = externalContentUri.pathSegments
            // Index of the segment that follows the base path, where a media store item's numeric
            // id sits.
            val baseIndex = baseParts.size
            // Falls back to the current time when the base path is empty, no segment follows it,
            // or that segment is not a number.
            if (baseIndex == 0 || baseIndex >= parts.size || parts[baseIndex].toLongOrNull() == null) {
                System.currentTimeMillis()
            } else {
                parts[baseIndex].toLongOrNull() ?: System.currentTimeMillis()
            }
        } else {
            // A path hash can be negative: hashCode -1 gives hex "-1" and the name img_-1.jpg.
            uri.path?.hashCode()?.toLong() ?: System.currentTimeMillis()
        }
        // An id of 255 becomes FF, giving img_FF.jpg.
        val hexId = id.toString(16).uppercase(Locale.US)
        Logger.d("filename ${uri.lastPathSegment} to $hexId")
        return "img_$hexId.jpg"
    }

    fun buildVideoFilename() = "video_${generateFilename()}.mp4"

    private fun generateFilename(): String = getDateFormat().format(Date())

    private fun getDateFormat(): SimpleDateFormat {
        return dateFormat
    }
}
