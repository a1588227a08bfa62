/*
 * Keeps the editor's layer list and publishes it as LiveData, along with the selection, clipboard,
 * recent colours, undo/redo availability and loading state. Each layer edit changes _layerList,
 * republishes it through notifyLayerListChanged and, unless told not to, records an Action in the
 * undo cache. undo and redo replay those actions, which are given this view model. Loading and
 * export run in a Main-dispatcher coroutine scope and switch to IO for the file work. Export then
 * hands the packaging to WorkManager. The scope is cancelled in onCleared.
 */
package com.vallenex.tunnellwp.editor

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.vallenex.tunnellwp.editor.actions.Action
import com.vallenex.tunnellwp.editor.actions.AddAction
import com.vallenex.tunnellwp.editor.actions.DeleteAction
import com.vallenex.tunnellwp.editor.actions.ReorderAction
import com.vallenex.tunnellwp.editor.layers.ImageLayer
import com.vallenex.tunnellwp.editor.layers.Layer
import com.vallenex.tunnellwp.glide.BitmapTarget
import com.vallenex.tunnellwp.io.project.ProjectIO
import com.vallenex.tunnellwp.io.workers.GenerateProjectFileWorker
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger
import com.vallenex.tunnellwp.utils.UndoRedoCache
import com.vallenex.tunnellwp.utils.observeUntilFinished
import com.bumptech.glide.Glide
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.teltanex.facepaint.io.ExternalStorage
import net.teltanex.facepaint.layers.LayerData

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private val undoRedoCache = UndoRedoCache<Action>()

    /**
     * This one list instance is what the layers LiveData carries, so observers hold a live
     * reference that later edits change in place.
     */
    internal val _layerList = mutableListOf<Layer>()

    // LiveData
    private val _layers by lazy { MutableLiveData<List<Layer>>().apply { value = _layerList } }
    /**
     * Starts empty and is only filled by updateRecentColors.
     */
    private val _recentColors by lazy { MutableLiveData<IntArray>().apply { value = intArrayOf() } }
    private val _clipboard by lazy { MutableLiveData<Layer>() }
    private val _selectedLayer by lazy { MutableLiveData<Layer?>().apply { value = null } }
    /**
     * The cache is read only when this property is first accessed. After that, updateCanUndoRedo
     * keeps both flags in step with it.
     */
    private val _canUndo by lazy { MutableLiveData<Boolean>().apply { value = undoRedoCache.canUndo } }
    private val _canRedo by lazy { MutableLiveData<Boolean>().apply { value = undoRedoCache.canRedo } }
    internal val _isLoading by lazy { MutableLiveData<Boolean>().apply { value = false } }

    private val viewModelJob = Job()
    /**
     * Every coroutine launched here runs on the main thread and is tied to viewModelJob, so
     * cancelling that job stops them all.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    // Public LiveData
    val layers: LiveData<List<Layer>> get() = _layers
    val recentColors: LiveData<IntArray> get() = _recentColors
    val clipboard: LiveData<Layer> get() = _clipboard
    val selectedLayer: LiveData<Layer?> get() = _selectedLayer
    val canUndo: LiveData<Boolean> get() = _canUndo
    val canRedo: LiveData<Boolean> get() = _canRedo
    val isLoading: LiveData<Boolean> get() = _isLoading

    /**
     * Publishes the initial empty list and an empty recent-colour array.
     */
    init {
        notifyLayerListChanged()
    }

    internal fun notifyLayerListChanged() {
        // postValue delivers later and asynchronously, while updateRecentColors uses setValue, so
        // this must be called on the main thread.
        _layers.postValue(_layerList)
        // Colours are ordered by lastColorChangeTime, newest first, and duplicates keep their
        // first position. For example, layers (red,5), (blue,9) and (red,12) give [red, blue].
        updateRecentColors()
    }

    // --- Project Loading ---
    fun loadProject(uri: Uri) {
        Logger.d("loadProject(${uri.lastPathSegment})")
        uiScope.launch {
            // The extraction below finishes before loadLayers runs on IO.
            _isLoading.postValue(true)
            val context = getApplication<Application>().applicationContext
            ProjectRepository.extractProjectToTempDir(context, uri)
            val newLayers = withContext(Dispatchers.IO) {
                val layerData = ProjectRepository.loadLayers(context, uri)

                // A layer is dropped when loadBitmap returns null or its future throws
                // ExecutionException. With three layer records and one failure, two layers load.
                // The blocking get() is why this runs on IO.
                layerData.mapNotNull { data ->
                    try {
                        ImageLayer.loadBitmap(context, data.uri)?.get()
                    } catch (e: ExecutionException) {
                        Logger.e("error unable to load bitmap: ${data.uri}", e)
                        null
                    }?.let { bitmap ->
                        ImageLayer(bitmap, data)
                    }
                }
            }

            // The old layers are replaced only after all bitmaps are loaded, back on the main
            // thread.
            _layerList.clear()
            _layerList.addAll(newLayers)
            notifyLayerListChanged()
            _isLoading.postValue(false)
        }
    }

    // --- Layer Manipulation ---
    fun addLayer(position: Int, layer: Layer, saveAction: Boolean = true) {
        // The position must be in 0..size. AddAction stores it so the layer can be put back in the
        // same slot.
        _layerList.add(position, layer)
        notifyLayerListChanged()
        if (saveAction) saveAction(AddAction(layer, this, position))
    }

    fun addLayer(layer: Layer, saveAction: Boolean = true) {
        // Appends at the top and selects the new layer. The AddAction has no position.
        _layerList.add(layer)
        setSelectedLayer(layer)
        Logger.d("adding layer ${layer.layerData.uri}")
        notifyLayerListChanged()
        if (saveAction) saveAction(AddAction(layer, this))
    }

    fun moveLayer(oldPosition: Int, newPosition: Int, saveAction: Boolean = true) {
        // This swaps the two slots rather than shifting the layers between them. For example,
        // [A,B,C] with moveLayer(0,2) becomes [C,B,A].
        val layer = _layerList[oldPosition]
        _layerList[oldPosition] = _layerList[newPosition]
        _layerList[newPosition] = layer
        notifyLayerListChanged()
        setSelectedLayer(layer)
        if (saveAction) saveAction(ReorderAction(oldPosition, newPosition, this))
    }

    fun deleteLayer(position: Int, saveAction: Boolean = true) {
        // Deleting always clears the selection. DeleteAction keeps the layer and its old index.
        val layer = _layerList.removeAt(position)
        notifyLayerListChanged()
        setSelectedLayer(null)
        if (saveAction) saveAction(DeleteAction(layer, this, position))
    }

    fun deleteLayer(layer: Layer, saveAction: Boolean = true) {
        // The index is read before removal so the action records where the layer sat.
        val position = _layerList.indexOf(layer)
        _layerList.remove(layer)
        notifyLayerListChanged()
        setSelectedLayer(null)
        if (saveAction) saveAction(DeleteAction(layer, this, position))
    }

    fun setLayerList(list: List<Layer>) {
        // Replaces every layer without recording an action or changing the selection.
        _layerList.clear()
        _layerList.addAll(list)
        notifyLayerListChanged()
    }

    fun setSelectedLayer(layer: Layer?) {
        // Because postValue is asynchronous, selectedLayer.value does not change immediately.
        _selectedLayer.postValue(layer)
    }

    fun setClipboard(layer: Layer?) {
        _clipboard.postValue(layer)
    }

    // --- Undo/Redo ---
    fun undo() {
        // The flags are republished even when there is nothing to undo.
        if (undoRedoCache.canUndo) {
            undoRedoCache.undo()?.undoAction()
        }
        updateCanUndoRedo()
    }

    fun redo() {
        if (undoRedoCache.canRedo) {
            undoRedoCache.redo()?.doAction()
        }
        updateCanUndoRedo()
    }

    fun saveAction(action: Action) {
        undoRedoCache.save(action)
        updateCanUndoRedo()
    }

    private fun updateCanUndoRedo() {
        _canUndo.postValue(undoRedoCache.canUndo)
        _canRedo.postValue(undoRedoCache.canRedo)
    }

    // --- Export ---
    fun export(filename: String, projectUri: Uri) {
        // Takes the published list, which is the same instance as _layerList, and returns quietly
        // if it is not yet set.
        val currentLayers = layers.value ?: return
        uiScope.launch {
            val layersJsonFile = withContext(Dispatchers.IO) {
                ProjectRepository.createTempLayersFileForProject(
                    getApplication<Application>().applicationContext,
                    projectUri
                )
            }

            // This write runs on the main thread, after the temp file has been created on IO.
            ProjectIO.saveLayersToJson(layersJsonFile, currentLayers.map { it.layerData })

            val app = getApplication<Application>()
            // The worker packages the whole directory that contains the layers JSON into the
            // output file created here.
            val parentDir = layersJsonFile.parentFile!!
            val workRequest = OneTimeWorkRequestBuilder<GenerateProjectFileWorker>()
                .setInputData(workDataOf(
                    GenerateProjectFileWorker.KEY_INPUT_DIR to parentDir.absolutePath,
                    GenerateProjectFileWorker.KEY_OUTPUT_PATH to ExternalStorage.createExportedFileCompressed(app, filename).absolutePath,
                    GenerateProjectFileWorker.KEY_SHOULD_INSERT_PROJECT to false
                ))
                .build()

            val workManager = WorkManager.getInstance(app)
            // Work is keyed by filename. With KEEP, if unfinished work with that name already
            // exists, the new request is ignored.
            workManager.enqueueUniqueWork(filename, ExistingWorkPolicy.KEEP, workRequest)

            // A reported error is logged even if the state is not SUCCEEDED. Success is logged
            // only when no error string is present.
            workManager.getWorkInfoByIdLiveData(workRequest.id).observeUntilFinished { workInfo ->
                val error = workInfo.outputData.getString(GenerateProjectFileWorker.KEY_ERROR)
                if (error != null) Logger.e("export failed: $error")
                else if (workInfo.state == WorkInfo.State.SUCCEEDED) Logger.d("export successful")
            }
        }
    }

    // --- Misc ---
    fun updateRecentColors() {
        // most recently changed colours first
        _recentColors.value = _layerList
            .map { it.color to it.lastColorChangeTime }
            .sortedBy { -1 * it.second }
            .map { it.first }
            .distinct()
            .toIntArray()
    }

    fun addUserImage(uri: Uri) {
        Logger.d("adding user image: $uri")
        uiScope.launch {
            val app = getApplication<Application>()
            // Glide loads asynchronously. The callback wraps the bitmap in an ImageLayer fitted to
            // the canvas and appends it through addLayer, which selects it and records an
            // AddAction.
            Glide.with(app.applicationContext)
                .asBitmap()
                .load(uri)
                .into(BitmapTarget { bitmap ->
                    val layerData = LayerData(uri.toString())
                    val newLayer = ImageLayer(bitmap, layerData)
                    newLayer.fitToCanvas()
                    addLayer(newLayer)
                })
        }
    }

    override fun onCleared() {
        // This cancels only the coroutines. Work already enqueued with WorkManager keeps running.
        viewModelJob.cancel()
        super.onCleared()
    }
}
