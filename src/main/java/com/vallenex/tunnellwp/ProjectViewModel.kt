/*
 * Runs the project lifecycle for the UI: create, open, save, copy, delete and close, most of it on
 * the main thread via viewModelScope. Saving writes the layers to JSON on the IO dispatcher, then
 * hands them to a uniquely named GenerateProjectFileWorker. That work is observed with
 * observeForever until the next save or onCleared detaches it. The loading flag is set true when a
 * create or save starts, and set false when the create finishes or the generate worker succeeds or
 * fails. Copying and temp cleanup go straight to WorkManager and never touch the flag.
 */
package com.vallenex.tunnellwp

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.await
import androidx.work.workDataOf
import com.vallenex.tunnellwp.io.FilenameGenerator
import com.vallenex.tunnellwp.io.project.ProjectIO
import com.vallenex.tunnellwp.io.workers.CopyProjectWorker
import com.vallenex.tunnellwp.io.workers.GenerateProjectFileWorker
import com.vallenex.tunnellwp.io.workers.TempProjectCleanupWorker
import com.vallenex.tunnellwp.repository.Project
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger
import com.vallenex.tunnellwp.utils.observeUntilFinished
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.teltanex.facepaint.layers.LayerData

class ProjectViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Written by createProject and setCurrentProjectUri, and set to null by closeProject.
     */
    private val _currentProjectUriLiveData = MutableLiveData<Uri>()
    val repository: ProjectRepository
    /**
     * Starts at false, so observers that attach before any create or save see "not loading".
     */
    private val _isLoading by lazy { MutableLiveData<Boolean>().apply { value = false } }
    /**
     * Holds the LiveData that generateProjectObserver is attached to, so a later save or onCleared
     * can detach it.
     */
    private var genProjectWorkerLiveData: LiveData<List<WorkInfo>>? = null
    // The unique work holds one request: this save's, or the earlier one that KEEP kept.
    private val generateProjectObserver = Observer<List<WorkInfo>> { infos ->
        val info = infos?.firstOrNull()
        // With no work info yet, info is null and the state name logs as null. Only SUCCEEDED and
        // FAILED clear the loading flag; ENQUEUED, RUNNING, BLOCKED and CANCELLED just log.
        when (info?.state) {
            WorkInfo.State.SUCCEEDED -> {
                Logger.d("GenerateProjectFileWorker successful")
                _isLoading.postValue(false)
            }
            WorkInfo.State.FAILED -> {
                Logger.d("GenerateProjectFileWorker failed: ${info.outputData.getString(GenerateProjectFileWorker.KEY_ERROR)}")
                _isLoading.postValue(false)
            }
            else -> Logger.d("GenerateProjectFileWorker state: ${info?.state?.name}")
        }
    }

    init {
        // The Application must be App, or this cast throws when the ViewModel is built.
        repository = (application as App).projectRepository
    }

    fun isLoading(): LiveData<Boolean> = _isLoading

    /**
     * A null filename gets a generated name. The callback runs on the main thread only after the
     * current Uri has been set.
     */
    fun createProject(filename: String?, callback: (Uri) -> Unit) {
        Logger.d("createProject")
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so setValue is allowed here.
            _isLoading.value = true
            val projectName = filename ?: FilenameGenerator.buildCompressedProjectFilename()
            val project = repository.createNewProject(getApplication<Application>(), projectName)
            val projectUri = ProjectRepository.getUriFromProject(project)
            _currentProjectUriLiveData.value = projectUri
            _isLoading.value = false
            callback.invoke(projectUri)
        }
    }

    fun setCurrentProjectUri(uri: Uri) {
        _currentProjectUriLiveData.value = uri
    }

    /**
     * Each call enqueues a separate, non-unique cleanup request.
     */
    fun closeProject() {
        Logger.d("closeProject")
        _currentProjectUriLiveData.value = null
        // clean up the temp project files
        val workRequest = OneTimeWorkRequest.Builder(TempProjectCleanupWorker::class.java).build()
        WorkManager.getInstance(getApplication<Application>()).enqueue(workRequest)
    }

    fun saveProject(projectUri: Uri, layers: List<LayerData>) {
        Logger.d("saveProject")
        viewModelScope.launch {
            // The flag stays true until generateProjectObserver sees the worker succeed or fail.
            _isLoading.value = true
            val context = getApplication<Application>().applicationContext
            // create temp layers file
            val layersFile = withContext(Dispatchers.IO) {
                ProjectRepository.createTempLayersFileForProject(context, projectUri)
            }
            val projectFile = withContext(Dispatchers.IO) {
                ProjectRepository.getOrCreateOutputFile(context, projectUri)
            }
            // save layers to json
            withContext(Dispatchers.IO) {
                // The JSON must be written before the work is enqueued, because the worker gets
                // only the directory that holds it.
                ProjectIO.saveLayersToJson(layersFile, layers)
            }
            // create worker request data using the layers file directory
            val workRequest = OneTimeWorkRequest.Builder(GenerateProjectFileWorker::class.java)
                    .setInputData(workDataOf(GenerateProjectFileWorker.KEY_INPUT_DIR to layersFile.parentFile!!.absolutePath,
                            GenerateProjectFileWorker.KEY_OUTPUT_PATH to projectFile.absolutePath))
                    .build()
            // enqueue the worker request
            val workManager = WorkManager.getInstance(getApplication<Application>())
            // don't run a new worker if one is already queued
            // (awaited, so the unique work observed below already holds whichever request runs)
            workManager.enqueueUniqueWork(GenerateProjectFileWorker::class.java.simpleName, ExistingWorkPolicy.KEEP, workRequest).await()
            // observeForever has no lifecycle owner, so this observer stays attached until the next
            // save or onCleared removes it from the stored LiveData.
            genProjectWorkerLiveData?.removeObserver(generateProjectObserver)
            // The unique work name is the worker's simple class name, the same one used in
            // enqueueUniqueWork above.
            genProjectWorkerLiveData = workManager.getWorkInfosForUniqueWorkLiveData(GenerateProjectFileWorker::class.java.simpleName)
            genProjectWorkerLiveData!!.observeForever(generateProjectObserver)
        }
    }

    fun copyProject(projectUri: Uri) {
        Logger.d("copyProject")
        // The copy's name is generated, and its target Uri is fixed here before the worker runs.
        val newProject = Project(FilenameGenerator.buildCompressedProjectFilename())
        val targetUri = ProjectRepository.getUriFromProject(newProject)
        val workRequest = OneTimeWorkRequest.Builder(CopyProjectWorker::class.java)
                .setInputData(CopyProjectWorker.buildWorkData(projectUri, targetUri))
                .build()
        val workManager = WorkManager.getInstance(getApplication<Application>())
        // This is a plain enqueue, so several copies can run at once.
        workManager.enqueue(workRequest)
        workManager.getWorkInfoByIdLiveData(workRequest.id).observeUntilFinished { workInfo ->
            when (workInfo.state) {
                WorkInfo.State.SUCCEEDED -> {
                    Logger.d("CopyProjectWorker successful")
                }
                WorkInfo.State.FAILED -> {
                    Logger.e("CopyProjectWorker failed: ${workInfo.outputData.getString(CopyProjectWorker.KEY_ERROR)}")
                }
                else -> Logger.d("CopyProjectWorker state: ${workInfo.state.name}")
            }
        }
    }

    fun deleteProject(uri: Uri) {
        Logger.d("deleteProject")
        viewModelScope.launch {
            // Only the last path segment identifies the project. A Uri with no path segments makes
            // !! throw inside the coroutine.
            val lastPathSegment = uri.lastPathSegment!!
            val project = Project(lastPathSegment)
            repository.delete(project)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Without this, the forever observer would stay attached to WorkManager's LiveData after
        // the ViewModel is gone.
        genProjectWorkerLiveData?.removeObserver(generateProjectObserver)
    }
}
