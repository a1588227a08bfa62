/*
 * Drives ProjectViewModel and the WorkManager workers against the real app under Robolectric. The
 * test creates, saves, copies, deletes, closes and sets up projects. It then inspects the .sp
 * archives in the projects folder, the repository rows, the preference repository and the finished
 * work. Work runs asynchronously, so every check waits on a condition instead of assuming an
 * order. createProject waits for the callback uri, valueOf observes LiveData until a condition
 * holds, row applies that to a repository row by name, and finishedWork polls WorkManager by the
 * worker class tag.
 */
package com.vallenex.tunnellwp

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.vallenex.tunnellwp.editor.EditorViewModel
import com.vallenex.tunnellwp.io.project.CompressedProjectIO
import com.vallenex.tunnellwp.io.workers.CopyProjectWorker
import com.vallenex.tunnellwp.io.workers.GenerateProjectFileWorker
import com.vallenex.tunnellwp.io.workers.SetupProjectWorker
import com.vallenex.tunnellwp.io.workers.TempProjectCleanupWorker
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.repository.Project
import com.vallenex.tunnellwp.repository.ProjectRepository
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import net.teltanex.facepaint.layers.LayerData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectViewModelTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * lazy keeps one view model per test instance, and JUnit makes a new instance for each test.
     */
    private val viewModel by lazy { ProjectViewModel(app) }
    private val workManager get() = WorkManager.getInstance(app)

    private fun createProject(name: String): Uri {
        var uri: Uri? = null
        viewModel.createProject(name) { uri = it }
        waitUntil("project $name") { uri != null }
        return uri!!
    }

    /**
     * The seen flag tells an emitted null apart from no emission yet, which matters when the
     * condition waits for a row to become null.
     */
    private fun <T> valueOf(liveData: LiveData<T>, what: String, condition: (T?) -> Boolean): T? {
        var value: T? = null
        var seen = false
        // The observer is never removed, so it keeps recording for the rest of the test.
        liveData.observeForever { value = it; seen = true }
        waitUntil(what) { seen && condition(value) }
        return value
    }

    private fun row(name: String, condition: (Project?) -> Boolean) =
        valueOf(app.projectRepository.getProjectByName(name), "row of $name", condition)

    private fun finishedWork(tag: String, count: Int = 1): List<WorkInfo> {
        var infos: List<WorkInfo> = emptyList()
        waitUntil("$tag finished") {
            // WorkManager tags each request with its worker class name. count lets a test wait for
            // a later run while earlier finished runs are still listed under the same tag.
            infos = workManager.getWorkInfosByTag(tag).get()
            infos.size >= count && infos.all { it.state.isFinished }
        }
        return infos
    }

    @Test
    fun createAndSaveAProject() {
        // A new project is a zip holding an empty layer list and a non-empty texture.
        val uri = createProject("first.sp")
        val file = File(ProjectRepository.getProjectsDir(app), "first.sp")
        ZipFile(file).use { zip ->
            assertEquals("[]", zip.getInputStream(zip.getEntry("layers.spj")).reader().readText())
            assertTrue(zip.getEntry("texture.png").size > 0)
        }
        // lastEdited is kept so a later save can be shown to move it forward.
        val created = row("first.sp") { it != null }!!.lastEdited
        val loading = mutableListOf<Boolean>()
        viewModel.isLoading().observeForever { loading.add(it) }

        // The short sleep lets the save's lastEdited come out strictly greater than the creation
        // time, as checked below.
        Thread.sleep(5)
        // a layer whose user image is gone is skipped in the texture and dropped by the editor
        val gone = LayerData("content:///user_image/first/img_1.jpg")
        viewModel.saveProject(uri, listOf(gone, LayerData("file:///android_asset/textures/circle.png").apply { color = Color.RED }))
        // The save counts as done once the pattern preference points at the project and the
        // loading flag is back to false.
        waitUntil("project saved") { app.preferenceRepository.patternUri == uri && loading.last() == false }
        // The first value is the current false when observing starts, followed by one
        // true-then-false cycle for the single save.
        assertEquals(listOf(false, true, false), loading)
        val layers = runBlocking { ProjectRepository.loadLayers(app, uri) }
        // The stored list still holds the missing image layer, while the editor below loads only
        // the one layer it can use.
        assertEquals(listOf(gone.uri, "file:///android_asset/textures/circle.png"), layers.map { it.uri })
        assertEquals(Color.RED, layers.last().color)
        val editor = EditorViewModel(app).apply { loadProject(uri) }
        waitUntil("editor layers") { editor.layers.value!!.size == 1 }
        assertTrue(row("first.sp") { it != null && it.lastEdited > created }!!.lastEdited > created)
        // the texture is the red circle drawn at its own size in the middle of the 1024 canvas
        val texture = runBlocking { ProjectRepository.loadBitmap(app, uri) }!!
        assertEquals(Color.RED, texture.getPixel(512, 512))
        // Pixel (10, 10) lies outside the circle, so it stays fully transparent.
        assertEquals(0, Color.alpha(texture.getPixel(10, 10)))

        // a save from a second view model while the first one's worker runs is kept as that
        // worker, and both loading flags end with it
        val other = ProjectViewModel(app)
        val otherLoading = mutableListOf<Boolean>()
        other.isLoading().observeForever { otherLoading.add(it) }
        viewModel.saveProject(uri, layers)
        other.saveProject(uri, layers)
        waitUntil("overlapping saves") { loading.last() == false && otherLoading.last() == false }
    }

    @Test
    fun aProjectThatCannotBeZippedStaysAsItWas() {
        createProject("kept.sp")
        val file = File(ProjectRepository.getProjectsDir(app), "kept.sp")
        val before = file.readBytes()
        // a project dir without its layers file cannot be read
        val dir = File(app.cacheDir, "unreadable").apply { mkdirs() }
        // The worker gets a folder without a layers file as input and the existing project as
        // output, through the inputDir and outputPath keys.
        workManager.enqueue(OneTimeWorkRequest.Builder(GenerateProjectFileWorker::class.java)
            .setInputData(workDataOf("inputDir" to dir.absolutePath, "outputPath" to file.absolutePath)).build())
        // single() also asserts that this worker ran once; the failed run leaves the archive bytes
        // and the default pattern untouched.
        assertEquals(WorkInfo.State.FAILED, finishedWork(GenerateProjectFileWorker::class.java.name).single().state)
        assertArrayEquals(before, file.readBytes())
        assertEquals(Prefs.PREF_PATTERN_DEFAULT_VAL, app.preferenceRepository.patternUri)
    }

    @Test
    fun copyProjectMakesAnIdenticalFile() {
        val uri = createProject("original.sp")
        // The copy worker writes a new project_ file that is byte-identical to the original and
        // adds a row for it.
        viewModel.copyProject(uri)
        finishedWork(CopyProjectWorker::class.java.name)
        // Filtering out the original and calling single() asserts that exactly one copy was made.
        val files = ProjectRepository.getProjectsDir(app).listFiles()!!.filter { it.name != "original.sp" }
        val copy = files.single()
        assertTrue(copy.name.startsWith("project_"))
        assertArrayEquals(File(ProjectRepository.getProjectsDir(app), "original.sp").readBytes(), copy.readBytes())
        row(copy.name) { it != null }

        // Copying a project that does not exist is the second run under the same tag, so two infos
        // are awaited and the FAILED one is picked out.
        viewModel.copyProject(ProjectRepository.getUriFromProject(Project("missing.sp")))
        val failed = finishedWork(CopyProjectWorker::class.java.name, 2).single { it.state == WorkInfo.State.FAILED }
        assertTrue(failed.outputData.getString(CopyProjectWorker.KEY_ERROR)!!.startsWith("error occurred while copying project"))
    }

    @Test
    fun deleteAndCloseProjects() {
        val uri = createProject("gone.sp")
        row("gone.sp") { it != null }
        // Deleting removes the repository row, and the wait below relies on valueOf accepting a
        // null value.
        viewModel.deleteProject(uri)
        row("gone.sp") { it == null }

        val temp = ProjectRepository.getTempProjectsDir(app)
        // Seven temp folders get modification times from 100000 ms (p1) to 700000 ms (p7). The
        // cleanup keeps p3..p7, so the two oldest go.
        val dirs = (1..7).map { File(temp, "p$it").apply { mkdirs(); setLastModified(it * 100_000L) } }
        viewModel.setCurrentProjectUri(uri)
        viewModel.closeProject()
        // field reads the private LiveData, and closing the project sets it to null.
        assertNull(viewModel.field<LiveData<Uri>>("_currentProjectUriLiveData").value)
        finishedWork(TempProjectCleanupWorker::class.java.name)
        assertEquals(dirs.drop(2).map { it.name }.toSet(), temp.list()!!.toSet())
    }

    @Test
    fun setupMovesAnOldDefaultProjectsTextureOnce() {
        // the first start, without an old project, only clears the flag
        finishedWork(SetupProjectWorker::class.java.name)
        assertFalse(app.preferenceRepository.setupRequired)
        assertEquals(Prefs.PREF_PATTERN_DEFAULT_VAL, app.preferenceRepository.patternUri)

        // a start after an update that left an old default project
        val old = File(ProjectRepository.getProjectsDir(app), Prefs.DEFAULT_PROJECT_FILENAME)
        ZipOutputStream(old.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("texture.png"))
            zip.write(pngOf(Color.MAGENTA))
            zip.closeEntry()
        }
        // The flag is raised again and onCreate called to act as a new start, so a second setup
        // run is awaited while the first is still listed.
        app.preferenceRepository.setupRequired = true
        app.onCreate()
        finishedWork(SetupProjectWorker::class.java.name, 2)
        // The texture moves to texture_image.png in filesDir, the pattern points at it, the old
        // project is deleted and the flag is cleared.
        val texture = File(app.filesDir, "texture_image.png")
        assertArrayEquals(pngOf(Color.MAGENTA), texture.readBytes())
        assertEquals(Uri.fromFile(texture), app.preferenceRepository.patternUri)
        assertFalse(old.exists())
        assertFalse(app.preferenceRepository.setupRequired)

        // With the flag cleared, another start enqueues nothing, so the count stays at 2 after the
        // main looper has run.
        app.onCreate()
        idleMain()
        assertEquals(2, workManager.getWorkInfosByTag(SetupProjectWorker::class.java.name).get().size)
    }

    /**
     * Glide's blocking get() cannot run on the main thread, so the load runs on its own executor
     * while waitUntil polls. Skipping both caches forces every call to decode from the source
     * again.
     */
    private fun loadWithGlide(uri: Uri): Bitmap {
        val pool = Executors.newSingleThreadExecutor()
        val future = pool.submit<Bitmap> {
            Glide.with(app).asBitmap().load(uri).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).submit().get()
        }
        waitUntil("glide load of $uri") { future.isDone }
        pool.shutdown()
        return future.get()
    }

    @Test
    fun userImageLoadsFromTheTempDirThenFromTheProjectFile() {
        val projectUri = createProject("withImage.sp")
        // Media id 7 becomes img_7.jpg under the project's name without .sp, as the next assertion
        // shows.
        val picked = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 7)
        // The supplier opens a fresh stream for every read.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(pngOf(Color.CYAN)) }
        val userImage = runBlocking { ProjectRepository.saveUserImage(app, projectUri, picked) }
        assertEquals("content:///user_image/withImage/img_7.jpg", userImage.toString())
        assertEquals(Color.CYAN, loadWithGlide(userImage).getPixel(8, 8))

        viewModel.saveProject(projectUri, listOf(LayerData(userImage.toString())))
        waitUntil("project saved") { app.preferenceRepository.patternUri == projectUri }
        // Saving packs the user image into the archive under its file name.
        ZipFile(File(ProjectRepository.getProjectsDir(app), "withImage.sp")).use { assertTrue(it.getEntry("img_7.jpg") != null) }
        // With the temp folder gone, the second load can only read the image from the archive.
        ProjectRepository.getTempDirForProject(app, projectUri).deleteRecursively()
        assertEquals(Color.CYAN, loadWithGlide(userImage).getPixel(8, 8))
        // a project whose name only begins the same holds none of this project's images
        assertNull(runBlocking { ProjectRepository.loadBitmap(app, Uri.parse("content:///user_image/with/img_7.jpg")) })
    }
}
