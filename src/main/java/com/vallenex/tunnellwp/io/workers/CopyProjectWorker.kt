/*
 * Copies a project from one URI to an output location in a WorkManager background job, then
 * records it in the Room database. Callers build the input with buildWorkData, which stores both
 * URIs as strings under the key constants. doWork parses them back, takes the project name from
 * the output URI's last path segment, and does the copy and the insert on the IO dispatcher. Every
 * failure path returns Result.failure with a message under KEY_ERROR, built by buildError.
 */
package com.vallenex.tunnellwp.io.workers

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.vallenex.tunnellwp.repository.Project
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.repository.ProjectRoomDatabase
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CopyProjectWorker(
        appContext: Context,
        params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_INPUT_PROJECT_URI = "nameIn"
        const val KEY_OUTPUT_PROJECT_URI = "nameOut"
        const val KEY_ERROR = "error"

        /**
         * Data holds only primitives and strings, so both URIs go in as strings and doWork parses
         * them back with Uri.parse; building input here keeps the keys matching what doWork reads.
         */
        fun buildWorkData(inputProject: Uri, outputProject: Uri) = workDataOf(
                KEY_INPUT_PROJECT_URI to inputProject.toString(),
                KEY_OUTPUT_PROJECT_URI to outputProject.toString()
        )
    }

    override suspend fun doWork(): Result {
        // A missing key makes the elvis return end doWork before any IO work starts.
        val inputProjectUri = Uri.parse(inputData.getString(KEY_INPUT_PROJECT_URI)
                ?: return Result.failure(buildError("no input project uri")))
        val outputProjectUri = Uri.parse(inputData.getString(KEY_OUTPUT_PROJECT_URI)
                ?: return Result.failure(buildError("no output project uri")))

        // project name is only used when inserting into the database
        val project = Project(
                outputProjectUri.lastPathSegment
                        ?: return Result.failure(buildError("invalid output uri [$outputProjectUri]"))
        )

        return withContext(Dispatchers.IO) {
            try {
                val inStream = ProjectRepository
                        .getProjectInputStream(applicationContext, inputProjectUri)
                val outFile = ProjectRepository
                        .getOrCreateOutputFile(applicationContext, outputProjectUri)

                // A null stream means the input could not be opened, so nothing is copied or
                // inserted.
                if (inStream != null) {
                    // Both streams are closed once the copy ends, a failed copy included.
                    inStream.use { FileOutputStream(outFile).use { outStream -> it.copyTo(outStream) } }

                    // todo maybe insert is not the right choice?
                    ProjectRoomDatabase.getInstance(applicationContext).projectDao.insert(project)

                    Result.success()
                } else {
                    Result.failure(buildError("unable to create input stream from uri[$inputProjectUri]"))
                }
            } catch (t: Throwable) {
                Result.failure(buildError("error occurred while copying project: ${t.localizedMessage}"))
            }
        }
    }

    /**
     * Observers of the work read the failure reason from its output data under KEY_ERROR.
     */
    private fun buildError(errorMsg: String) = Data.Builder().putString(KEY_ERROR, errorMsg).build()
}
