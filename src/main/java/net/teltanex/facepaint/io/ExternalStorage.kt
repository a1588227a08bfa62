/*
 * Builds File paths for layers, photos, videos and exported files, with names taken from
 * FilenameGenerator. Layers, photos and videos go in a FacePaint folder under the app-specific
 * external Pictures directory, which is created on demand. Exported files go to internal storage
 * instead.
 */
package net.teltanex.facepaint.io

import android.content.Context
import android.os.Environment

import com.vallenex.tunnellwp.io.FilenameGenerator

import java.io.File

object ExternalStorage {

    private fun getPicturesDirectory(context: Context): File {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "FacePaint")
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Returns only a path. No file is created on disk until a caller writes to it.
     */
    fun createLayersFile(context: Context): File {
        return File(getPicturesDirectory(context), FilenameGenerator.buildLayersFilename())
    }

    fun createExportedFileCompressed(context: Context, filename: String): File {
        // Uses the internal filesDir rather than the Pictures folder, so getPicturesDirectory is
        // not called here.
        return File(context.filesDir, FilenameGenerator.buildExportedFilename(filename))
    }

    fun createPhotoFile(context: Context): File {
        return File(getPicturesDirectory(context), FilenameGenerator.buildPhotoFilename())
    }

    fun createVideoFile(context: Context): File {
        return File(getPicturesDirectory(context), FilenameGenerator.buildVideoFilename())
    }
}
