/*
 * Trims the temporary projects directory so it keeps at most MAX_COUNT entries, deleting the
 * oldest ones by last-modified time. All file work runs on the IO dispatcher. Any throwable
 * becomes a failed result carrying an error message under KEY_ERROR, while a missing directory or
 * a short enough listing simply succeeds.
 */
package com.vallenex.tunnellwp.io.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TempProjectCleanupWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                val dir = ProjectRepository.getTempProjectsDir(applicationContext)
                Logger.d("cleanup worker starting for $dir")

                if (dir.exists()) {
                    // keep only the MAX_COUNT most recently modified entries
                    val files = dir.listFiles()?.sortedBy(File::lastModified) ?: emptyList<File>()
                    if (files.size > MAX_COUNT) {
                        // For example, with 8 entries and MAX_COUNT 5, subList(0, 3) picks the 3
                        // oldest for removal.
                        val subList = files.subList(0, files.size - MAX_COUNT)
                        Logger.d("removing  ${subList.size} entries")
                        // deleteRecursively removes project directories together with their
                        // contents.
                        subList.forEach(File::deleteRecursively)
                    } else {
                        Logger.d("skipping cleanup only ${files.size} entries")
                    }
                } else {
                    Logger.d("skipping cleanup $dir doesn't exist")
                }
                Result.success()
            } catch (t: Throwable) {
                Result.failure(buildError("error occurred while copying project: ${t.localizedMessage}"))
            }
        }
    }

    private fun buildError(errorMsg: String): Data {
        return Data.Builder()
            .putString(KEY_ERROR, errorMsg)
            .build()
    }

    companion object {
        const val KEY_ERROR = "error"
        const val MAX_COUNT = 5
    }
}
