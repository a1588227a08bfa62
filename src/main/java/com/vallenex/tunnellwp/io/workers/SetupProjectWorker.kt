/*
 * One-time setup job run through WorkManager. If the old default project file is still in the
 * projects directory, its texture is copied into a texture file in the app's files directory, that
 * file's Uri is saved as the pattern Uri in preferences, and the old project file is deleted.
 * Whether or not that migration happened, the setup-required flag is then cleared and the work
 * reports success.
 */
package com.vallenex.tunnellwp.io.workers

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.vallenex.tunnellwp.editor.layers.ImageLayer
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.repository.PreferenceRepository
import com.vallenex.tunnellwp.repository.Project
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger
import java.io.File
import net.teltanex.facepaint.layers.LayerData

class SetupProjectWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val oldProjectFile = File(ProjectRepository.getProjectsDir(applicationContext), Prefs.DEFAULT_PROJECT_FILENAME)
        val preferenceRepository = PreferenceRepository.getInstance(applicationContext)
        // migrate the texture out of the old default project, then remove the project
        if (oldProjectFile.exists()) {
            Logger.d("old project exists, extracting texture")
            val textureFile = File(applicationContext.filesDir, Prefs.FILENAME_TEXTURE)
            // The file is created up front so the Uri saved below points at an existing file even
            // when no texture stream can be opened.
            if (!textureFile.exists()) {
                Logger.d("creating texture file")
                textureFile.createNewFile()
            }

            val projectUri = ProjectRepository.getUriFromProject(Project(Prefs.DEFAULT_PROJECT_FILENAME))
            // A null stream skips the copy, leaving the texture file as it was, yet the pattern
            // Uri is still set below.
            ProjectRepository.getTextureInputStream(applicationContext, projectUri)?.use { inputStream ->
                Logger.d("copying texture stream")
                // outputStream() truncates any earlier content of the texture file before the
                // copy.
                textureFile.outputStream().use { inputStream.copyTo(it) }
            }

            val textureUri = Uri.fromFile(textureFile)
            preferenceRepository.patternUri = textureUri
            Logger.d("patternUri = $textureUri")
            // Deleting the old project last means a later run finds no file and goes straight to
            // clearing the flag.
            oldProjectFile.delete()
        }

        // Reached on both paths, so setup counts as done even when there was nothing to migrate.
        preferenceRepository.setupRequired = false
        return Result.success()
    }

    private fun buildLayerList(bitmap: Bitmap, uri: Uri): List<ImageLayer> {
        return listOf(ImageLayer(bitmap, LayerData(uri.toString())).apply {
            fitToCanvas()
        })
    }

    /**
     * Wraps the message under KEY_ERROR as output data for a failed result.
     */
    private fun buildError(errorMsg: String): Data {
        return Data.Builder()
                .putString(KEY_ERROR, errorMsg)
                .build()
    }

    companion object {
        const val KEY_ERROR = "error"
    }
}
