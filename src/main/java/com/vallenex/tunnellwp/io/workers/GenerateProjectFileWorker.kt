/*
 * Packs a project directory into a zip file and places it at an output path, in a WorkManager
 * background job. doWork reads the input directory and output path from input data and checks the
 * directory. It then has CompressedProjectIO write the zip to a temp file beside the output, and
 * copies that temp file over the output with retries. On success it either records the project in
 * the Room database and makes it the current pattern URI, or, when insertion is turned off, hands
 * the file to the media scanner.
 */
package com.vallenex.tunnellwp.io.workers

import android.content.Context
import android.media.MediaScannerConnection
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.vallenex.tunnellwp.io.project.CompressedProjectIO
import com.vallenex.tunnellwp.repository.PreferenceRepository
import com.vallenex.tunnellwp.repository.Project
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.repository.ProjectRoomDatabase
import com.vallenex.tunnellwp.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class GenerateProjectFileWorker(
        appContext: Context,
        params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_INPUT_DIR = "inputDir"
        const val KEY_OUTPUT_PATH = "outputPath"
        /**
         * Read with a default of true, so callers that leave it out get the database insert and
         * the pattern update.
         */
        const val KEY_SHOULD_INSERT_PROJECT = "shouldInsertProject"
        const val KEY_ERROR = "error"
    }

    override suspend fun doWork(): Result {
        val inDirStr = inputData.getString(KEY_INPUT_DIR)
                ?: return Result.failure(buildError("no input path"))

        val outPath = inputData.getString(KEY_OUTPUT_PATH)
                ?: return Result.failure(buildError("no output path"))

        val shouldInsertProject = inputData.getBoolean(KEY_SHOULD_INSERT_PROJECT, true)

        val inDir = File(inDirStr)
        // This check runs before any file is created, so a missing or non-directory input leaves
        // the output folder untouched.
        if (!inDir.exists() || !inDir.isDirectory) {
            return Result.failure(buildError("file <$inDirStr> doesn't exist"))
        }

        return withContext(Dispatchers.IO) {
            val outFile = File(outPath)
            // The temp file sits in the output's parent directory, so the final copy stays on the
            // same volume; if the output path has no parent, createTempFile falls back to the
            // system temp directory.
            val tmpFile = File.createTempFile("tmp", ".sp", outFile.parentFile)

            // The temp file is deleted on every way out, a failure or a cancellation included.
            try {
                Logger.d("inDir $inDir")
                Logger.d("outFile $outFile")

                if (!outFile.exists()) {
                    outFile.createNewFile()
                }

                try {
                    CompressedProjectIO.writeToZip(applicationContext, inDir, tmpFile)
                } catch (e: Exception) {
                    Logger.e("failed to write project", e)
                    // The output, the database and the pattern stay as they were.
                    return@withContext Result.failure(buildError("failed to write project: ${e.localizedMessage}"))
                }

                val startTime = System.currentTimeMillis()
                var copied = false

                // Retries the copy every 500 ms for up to 10 s, which is about 20 attempts. If none
                // succeed, the worker fails.
                while (System.currentTimeMillis() - startTime < 10000) {
                    try {
                        // Overwrite is true, so an existing output, including an empty one made
                        // just above, is replaced. Elapsed time is checked only before each
                        // attempt, so an attempt started just under 10 s still runs to the end.
                        tmpFile.copyTo(outFile, true)
                        Logger.d("$tmpFile copied to $outFile")
                        copied = true
                        break
                    } catch (e: Exception) {
                        Logger.e("$tmpFile copied to $outFile failed", e)
                        delay(500)
                    }
                }

                if (!copied) {
                    return@withContext Result.failure(buildError("unable to copy $tmpFile to $outFile"))
                }

                if (shouldInsertProject) {
                    Logger.d("inserting project ${outFile.name}")
                    // The timestamp is taken after the copy, so it marks when the file reached its
                    // final place.
                    val project = Project(outFile.name, System.currentTimeMillis())
                    ProjectRoomDatabase.getInstance(applicationContext).projectDao.insert(project)

                    // The new project becomes the current pattern only after its database row is
                    // inserted.
                    PreferenceRepository.getInstance(applicationContext)
                            .patternUri = ProjectRepository.getUriFromProject(project)
                } else {
                    // The callback ignores its path and URI arguments, and the worker does not
                    // wait for the scan before it succeeds.
                    MediaScannerConnection.scanFile(applicationContext, arrayOf(outFile.absolutePath), null) {
                        _, _ -> }
                }

                // Success is returned once the zip is written and copied onto the output.
                Result.success()
            } finally {
                tmpFile.delete()
            }
        }
    }

    private fun buildError(errorMsg: String) = Data.Builder().putString(KEY_ERROR, errorMsg).build()
}
