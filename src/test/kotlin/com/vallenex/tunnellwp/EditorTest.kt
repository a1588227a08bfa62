/*
 * Robolectric tests that drive the pattern editor through its real UI. openEditor builds a
 * SettingsActivity, picks the pattern editor from its menu and waits for the project to load. The
 * getters walk from SettingsFragment through PatternFragment to the EditorFragment and its view
 * model on every access, so they find the current instance after a dismiss or a restore. The
 * helpers click list items, send synthetic touches timed by a clock the test owns, and run menu
 * actions.
 */
package com.vallenex.tunnellwp

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.vallenex.tunnellwp.editor.EditorFragment
import com.vallenex.tunnellwp.editor.EditorView
import com.vallenex.tunnellwp.editor.EditorViewModel
import com.vallenex.tunnellwp.editor.ExportDialog
import com.vallenex.tunnellwp.editor.layers.ImageLayer
import com.vallenex.tunnellwp.fragments.PatternFragment
import com.vallenex.tunnellwp.fragments.SettingsFragment
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.views.ColorPickerView
import com.google.android.material.textfield.TextInputEditText
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private lateinit var activity: SettingsActivity
    /**
     * first() relies on SettingsFragment being the activity's first fragment, as
     * SettingsActivity.onCreate places it in android.R.id.content.
     */
    private val settings get() = activity.supportFragmentManager.fragments.first() as SettingsFragment
    private val patternFragment get() = settings.childFragmentManager.findFragmentByTag("patternFrag") as PatternFragment
    private val editor get() = patternFragment.childFragmentManager.findFragmentById(R.id.editorFragment) as EditorFragment
    /**
     * Scoped to the current EditorFragment, so once the editor is recreated this returns the new
     * view model rather than the old one.
     */
    private val viewModel get() = ViewModelProvider(editor).get(EditorViewModel::class.java)
    private val layers get() = viewModel.layers.value!!
    private val editorView get() = editor.requireView().findViewById<EditorView>(R.id.editorView)
    private val menu get() = editor.requireView().findViewById<ActionMenuView>(R.id.layerOptionsToolbar).menu
    private val defaultProject get() = File(ProjectRepository.getProjectsDir(app), Prefs.DEFAULT_PROJECT_FILENAME)

    private fun openEditor() {
        // The activity is built once per test instance. A later openEditor reuses it and only
        // clicks the menu item again.
        if (!::activity.isInitialized) activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_pattern_editor)
        // projectUri is read inside runCatching, so a throw while no project is set counts as not
        // ready. The wait also needs the fragment resumed and loading finished.
        waitUntil("editor project loaded") {
            editor.isResumed && runCatching { editor.projectUri }.isSuccess && viewModel.isLoading.value == false
        }
    }

    private fun sheetList(tag: String): RecyclerView {
        idleMain()
        val sheet = editor.childFragmentManager.findFragmentByTag(tag) as DialogFragment
        // The sheet's root view is the RecyclerView. It is laid out at 1000 by 1000 so the view
        // holders exist for clickItem.
        return (sheet.requireView() as RecyclerView).also { layOut(it, 1000, 1000); idleMain() }
    }

    private fun clickItem(list: RecyclerView, position: Int) {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idleMain()
    }

    private fun layerList(): RecyclerView =
        (editor.childFragmentManager.findFragmentById(R.id.layerListFragment)!!.requireView() as RecyclerView)
            .also { layOut(it, 1000, 200); idleMain() }

    /**
     * Position 3 is the first texture, after the user-image item and the two pattern-sheet items
     * in the shape sheet.
     */
    private fun addTexture(position: Int = 3) {
        val count = layers.size
        clickItem(layerList(), layers.size)
        clickItem(sheetList("shape-list"), position)
        // Adding finishes asynchronously, so the helper waits for the count to grow by exactly
        // one.
        waitUntil("texture layer") { layers.size == count + 1 }
    }

    private fun performAction(id: Int) {
        // performIdentifierAction returns false when the menu does not run the item, for example a
        // disabled one. The assert turns that into a test failure.
        assertTrue(menu.performIdentifierAction(id, 0))
        idleMain()
    }

    /**
     * Opening the editor creates the default project with no layers. Closing the dialog saves it
     * as a zip holding texture.png and a layers.spj that names circle.png, and makes it the
     * pattern. Reopening brings back the layer's uri and colour.
     */
    @Test
    fun editorOpensTheDefaultProjectAndSavesItOnClose() {
        openEditor()
        assertTrue(defaultProject.exists())
        assertEquals(ProjectRepository.getUriFromProject(com.vallenex.tunnellwp.repository.Project(Prefs.DEFAULT_PROJECT_FILENAME)), editor.projectUri)
        assertTrue(layers.isEmpty())
        addTexture()
        layers.single().color = Color.RED
        // The save starts with the dismiss. The wait below checks both the stored pattern uri and
        // the zip's contents.
        patternFragment.dismiss()
        waitUntil("project saved") {
            app.preferenceRepository.patternUri.toString().endsWith(Prefs.DEFAULT_PROJECT_FILENAME) &&
                runCatching {
                    // With false as the default, a zip that is missing or still being written
                    // counts as not yet saved.
                    ZipFile(defaultProject).use { zip ->
                        zip.getEntry("texture.png") != null &&
                            zip.getInputStream(zip.getEntry("layers.spj")).reader().readText().contains("circle.png")
                    }
                }.getOrDefault(false)
        }
        // the settings preview shows the saved texture: the red circle in the middle
        waitUntil("project texture in the preview") {
            settings.field<TunnelRenderer>("renderer").bitmap.getPixel(512, 512) == Color.RED
        }

        // Same activity, new editor. The layer can come back only from the saved file.
        openEditor()
        assertEquals("file:///android_asset/textures/circle.png", layers.single().layerData.uri)
        assertEquals(Color.RED, layers.single().color)
    }

    /**
     * Adds a layer from each source: a texture, a BW pattern, an HD pattern and a user image
     * picked from the gallery. It then checks how each is fitted to the canvas and how the
     * thumbnails are tinted.
     */
    @Test
    fun layersAreAddedFromEachSource() {
        openEditor()
        // the add item opens the shape sheet: user image, the two pattern sheets, then the textures
        addTexture()
        assertSame(layers.last(), viewModel.selectedLayer.value)
        assertEquals(2, layerList().adapter!!.itemCount)

        clickItem(layerList(), layers.size)
        // The list is looked up again under the same "shape-list" tag, so the BW pattern sheet
        // opened by position 1 is found there. Its position 0 is the first pattern.
        clickItem(sheetList("shape-list"), 1)
        clickItem(sheetList("shape-list"), 0)
        waitUntil("BW pattern layer") { layers.size == 2 }
        // a 256 px texture fitted to the 1024 canvas
        assertEquals(4f, layers[1].layerData.scale.x)
        // a sheet closed before its pick has loaded adds nothing
        clickItem(layerList(), layers.size)
        clickItem(sheetList("shape-list"), 1)
        val bwList = sheetList("shape-list")
        // Unlike clickItem, there is no idleMain here, so the sheet is dismissed before the pick's
        // work can run on the main thread.
        bwList.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        (editor.childFragmentManager.findFragmentByTag("shape-list") as DialogFragment).dismiss()
        editor.childFragmentManager.executePendingTransactions()
        // A fixed 500 ms of sleeps and idles, since there is no event to wait for: the count must
        // stay at 2.
        repeat(50) { Thread.sleep(10); idleMain() }
        assertEquals(2, layers.size)

        clickItem(layerList(), layers.size)
        clickItem(sheetList("shape-list"), 2)
        clickItem(sheetList("shape-list"), 0)
        waitUntil("HD pattern layer") { layers.size == 3 }
        assertTrue(layers[2].layerData.uri!!.contains("hd_patterns"))
        assertEquals(4f, layers[2].layerData.scale.x)

        // Granted before the click so the user-image item goes on to start the pick intent checked
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        clickItem(layerList(), layers.size)
        clickItem(sheetList("shape-list"), 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 9)
        // The content resolver serves pngOf(YELLOW, 32, 16) for the picked uri. The 16 px side
        // gives the scale of 1024 / 16 = 64 asserted below.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(pngOf(Color.YELLOW, 32, 16)) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil("user image layer") { layers.size == 4 }
        assertEquals("content:///user_image/patternProject/img_9.jpg", layers[3].layerData.uri)
        assertTrue(File(ProjectRepository.getTempDirForProject(app, editor.projectUri), "img_9.jpg").exists())
        assertEquals(Color.YELLOW, (layers[3] as ImageLayer).bitmap.getPixel(1, 1))
        // fitted: the 16 px side spans the canvas
        assertEquals(64f, layers[3].layerData.scale.x)

        // thumbnails are tinted as the canvas draws: the image times the layer colour
        editor.onColorChanged(Color.MAGENTA)
        // The selected layer is the image added last. Yellow (255, 255, 0) times magenta (255, 0,
        // 255), channel by channel, gives (255, 0, 0), which is red.
        assertEquals(Color.RED, thumbnailCentre(3))
        assertEquals(layers[0].color, thumbnailCentre(0))
    }

    private fun thumbnailCentre(position: Int): Int {
        // The ImageView is drawn into a bitmap of its own size and the middle pixel is read. The
        // test therefore sees the tint as it is drawn, not the layer's stored colour.
        val image = layerList().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.layerImageView)
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        image.draw(Canvas(bitmap))
        return bitmap.getPixel(image.width / 2, image.height / 2)
    }

    /**
     * Event times come from this clock rather than real time. Gesture detectors compare those
     * times, and each move adds 16 ms.
     */
    private var clock = 0L

    private fun dispatch(view: View, downTime: Long, action: Int, vararg points: Pair<Float, Float>) {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second; pressure = 1f; size = 1f } }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, clock, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        clock = SystemClock.uptimeMillis()
        val down = clock
        dispatch(view, down, MotionEvent.ACTION_DOWN, fromX to fromY)
        // Ten moves, each one tenth of the way and 16 ms apart. For example, a drag from 300 to
        // 330 puts the first move at 303.
        for (i in 1..10) {
            clock += 16
            dispatch(view, down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10 to fromY + (toY - fromY) * i / 10)
        }
        clock += 16
        dispatch(view, down, MotionEvent.ACTION_UP, toX to toY)
        idleMain()
    }

    private fun tap(view: View, x: Float, y: Float, idle: Boolean = true) {
        // With idle false the clock is not reset and the looper does not run. Two taps can then
        // land close enough in time to count as a double tap.
        if (idle) clock = SystemClock.uptimeMillis()
        val down = clock
        dispatch(view, down, MotionEvent.ACTION_DOWN, x to y)
        clock += 50
        dispatch(view, down, MotionEvent.ACTION_UP, x to y)
        clock += 100
        if (idle) idleMain()
    }

    private fun draw() = editorView.draw(Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)))

    private fun viewScale() = FloatArray(9).also { editorView.field<Matrix>("viewTransform").getValues(it) }

    /**
     * Selects a layer by tapping its pixels, then moves, scales, stretches and rotates it by
     * dragging. It pans and zooms the view and recolours the layer through the dialog. It also
     * duplicates, reorders and deletes layers, and checks that each edit undoes as one step.
     */
    @Test
    fun layersAreEditedAndEveryEditUndoes() {
        openEditor()
        addTexture()
        viewModel.setSelectedLayer(null)
        idleMain()
        val circle = layers.single()
        // 600 px view: the padded canvas (±548) is shown at 600 / 1096, centred; the 256 px circle spans 230..370
        layOut(editorView, 600, 600)
        draw()
        // (232, 232) lies inside the circle's 230..370 box but outside the disc, so selection
        // depends on the pixel under the tap, not on the layer's bounds.
        tap(editorView, 232f, 232f)
        assertNull("a transparent pixel does not select", viewModel.selectedLayer.value)
        tap(editorView, 300f, 300f)
        assertSame(circle, viewModel.selectedLayer.value)
        assertTrue(menu.findItem(R.id.menu_item_color).isEnabled)

        // View pixels per canvas unit: 600 / 1096 ≈ 0.547.
        val s = 600f / 1096f
        val data = circle.layerData
        drag(editorView, 300f, 300f, 330f, 300f)
        // A 30 px drag in the view moves the layer 30 / s ≈ 54.8 canvas units.
        assertEquals(30f / s, data.translation.x, 0.5f)
        assertTrue(menu.findItem(R.id.menu_item_undo).isEnabled)
        performAction(R.id.menu_item_undo)
        assertEquals(0f, data.translation.x)
        assertTrue(menu.findItem(R.id.menu_item_redo).isEnabled)
        performAction(R.id.menu_item_redo)
        assertEquals(30f / s, data.translation.x, 0.5f)
        performAction(R.id.menu_item_undo)
        draw()

        // top left corner: 99 px from the centre dragged to 148.5 px scales by 1.5
        drag(editorView, 230f, 230f, 195f, 195f)
        assertEquals(1.5f, data.scale.x, 0.02f)
        assertEquals(data.scale.x, data.scale.y)
        performAction(R.id.menu_item_undo)
        draw()

        // right edge dragged 70 px further: the left edge stays, only x stretches
        drag(editorView, 371f, 300f, 441f, 300f)
        // The left edge stays at −128. The right edge moves 141 / s ≈ 257.7 units right of the old
        // centre, giving a width of about 385.7 of 256, a scale of about 1.51. The centre moves to
        // −128 + 385.7 / 2 ≈ 64.8.
        assertEquals((128f + 141f / s) / 256f, data.scale.x, 0.02f)
        assertEquals(1f, data.scale.y)
        assertEquals(-128f + (128f + 141f / s) / 2f, data.translation.x, 1f)
        performAction(R.id.menu_item_undo)
        draw()

        // the rotate handle sits two radii right of the right edge; a quarter turn around the centre
        drag(editorView, 418f, 300f, 300f, 418f)
        // (418, 300) and (300, 418) are both 118 px from the centre (300, 300), one to the right
        // and one below. The drag therefore sweeps 90°, clockwise on screen.
        assertEquals(90f, data.rotation, 0.5f)
        performAction(R.id.menu_item_undo)
        assertEquals(0f, data.rotation)
        draw()

        // a drag off the layer pans, a pinch zooms, a double tap resets the view
        val fit = viewScale()
        drag(editorView, 50f, 50f, 100f, 80f)
        // A pan by (50, 30) shifts the x translation by the full 50 px.
        assertEquals(fit[Matrix.MTRANS_X] + 50f, viewScale()[Matrix.MTRANS_X], 1f)
        clock = SystemClock.uptimeMillis()
        val down = clock
        dispatch(editorView, down, MotionEvent.ACTION_DOWN, 200f to 300f)
        // POINTER_DOWN with pointer index 1 in the index bits, so the event now carries both
        // pointers.
        dispatch(editorView, down, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f to 300f, 400f to 300f)
        for (i in 1..10) {
            clock += 16
            dispatch(editorView, down, MotionEvent.ACTION_MOVE, 200f - 10 * i to 300f, 400f + 10 * i to 300f)
        }
        dispatch(editorView, down, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 300f, 500f to 300f)
        dispatch(editorView, down, MotionEvent.ACTION_UP, 100f to 300f)
        // the span grew from 200 to 400 px; the detector starts once it has grown by its slop
        assertTrue(viewScale()[Matrix.MSCALE_X] > fit[Matrix.MSCALE_X] * 1.5f)
        // The first tap's down is at t and the second tap's down is at t + 250 ms (50 + 100 +
        // 100), inside the double-tap window.
        tap(editorView, 50f, 500f, idle = false)
        clock += 100
        tap(editorView, 50f, 500f, idle = false)
        idleMain()
        assertEquals(fit.toList(), viewScale().toList())

        // colour: live picks, the recent colours, one undo step for the dialog
        tap(editorView, 300f, 300f)
        performAction(R.id.menu_item_color)
        val colorDialog = editor.childFragmentManager.findFragmentByTag(EditorFragment.FRAGMENT_COLOR) as DialogFragment
        val picker = colorDialog.requireView().findViewById<ColorPickerView>(R.id.colorPickerView)
        layOut(picker, 400, 300)
        // At density 1 with no padding, the bar's hit area starts at 400 − 32 − 4 = 364. (360, 0)
        // is therefore the square's top right corner, with saturation 1 and value 1 at the current
        // hue, which gives the red asserted.
        touch(picker, MotionEvent.ACTION_DOWN, 360f, 0f)
        assertEquals(Color.RED, circle.color)
        val recent = colorDialog.requireView().findViewById<RecyclerView>(R.id.recentColorsList).also { layOut(it, 400, 40); idleMain() }
        assertEquals(Color.WHITE, recent.adapter!!.let { (it as com.vallenex.tunnellwp.editor.color.RecentColorAdapter).colorArray.single() })
        recent.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(Color.WHITE, circle.color)
        touch(picker, MotionEvent.ACTION_DOWN, 360f, 0f)
        colorDialog.dismiss()
        idleMain()
        assertEquals(Color.RED, circle.color)
        // The picks of red, then white, then red again all undo as one step, straight back to
        // white.
        performAction(R.id.menu_item_undo)
        assertEquals(Color.WHITE, circle.color)

        // a second layer, selected from the list, then reordered by a drag in the list
        assertTrue(menu.findItem(R.id.menu_item_redo).isEnabled)
        performAction(R.id.menu_item_duplicate)
        assertFalse("a new action leaves nothing to redo", menu.findItem(R.id.menu_item_redo).isEnabled)
        assertEquals(2, layers.size)
        val copy = layers[1]
        assertNotEquals(circle, copy)
        layerList().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleMain()
        assertSame(circle, viewModel.selectedLayer.value)
        val list = layerList()
        val handle = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.dragHandle)
        val handleX = handle.left + list.getChildAt(0).left + 5f
        clock = SystemClock.uptimeMillis()
        val listDown = clock
        // The handle gets its own down event in its local coordinates first. The same gesture then
        // goes to the list in list coordinates.
        handle.dispatchTouchEvent(MotionEvent.obtain(listDown, clock, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        dispatch(list, listDown, MotionEvent.ACTION_DOWN, handleX to 10f)
        for (i in 1..20) {
            clock += 16
            dispatch(list, listDown, MotionEvent.ACTION_MOVE, handleX + 8f * i to 10f)
        }
        dispatch(list, listDown, MotionEvent.ACTION_UP, handleX + 160f to 10f)
        idleMain()
        assertEquals(listOf(copy, circle), layers.toList())
        performAction(R.id.menu_item_undo)
        assertEquals(listOf(circle, copy), layers.toList())

        viewModel.setSelectedLayer(copy)
        idleMain()
        performAction(R.id.menu_item_delete)
        assertEquals(listOf(circle), layers.toList())
        // After the delete nothing is selected, so delete is disabled. The first undo brings back
        // the copy, and the second undoes the duplicate.
        assertFalse(menu.findItem(R.id.menu_item_delete).isEnabled)
        performAction(R.id.menu_item_undo)
        assertEquals(listOf(circle, copy), layers.toList())
        performAction(R.id.menu_item_undo)
        assertEquals(listOf(circle), layers.toList())
    }

    /**
     * A colour picked in the open dialog survives the editor being saved, dismissed and restored
     * from saved state. The restored layer is red, and undo and redo move between the start colour
     * and red.
     */
    @Test
    fun theEditorComesBackFromItsSavedState() {
        openEditor()
        addTexture()
        val start = layers.single().color
        // A lambda, because the dialog found after the restore is a new fragment.
        val colorDialog = { editor.childFragmentManager.findFragmentByTag(EditorFragment.FRAGMENT_COLOR) as DialogFragment }
        performAction(R.id.menu_item_color)
        val picker = colorDialog().requireView().findViewById<ColorPickerView>(R.id.colorPickerView)
        layOut(picker, 400, 300)
        touch(picker, MotionEvent.ACTION_DOWN, 360f, 0f)
        // the editor goes, with the colour dialog open, once the project is saved, and comes back
        // from its saved state with a new view model, as after the process died in the background
        val state = settings.childFragmentManager.saveFragmentInstanceState(patternFragment)
        patternFragment.dismiss()
        waitUntil("project saved") { app.preferenceRepository.patternUri.toString().endsWith(Prefs.DEFAULT_PROJECT_FILENAME) }
        // Shown under the same tag, so the patternFragment getter finds the restored instance.
        PatternFragment().apply { setInitialSavedState(state) }.show(settings.childFragmentManager, "patternFrag")
        // runCatching, because layers throws until the new view model has a value.
        waitUntil("project loaded again") { runCatching { layers.size == 1 }.getOrDefault(false) }
        assertEquals(Color.RED, layers.single().color)
        // the dialog keeps its pick: one undo step runs from the start colour to it
        viewModel.setSelectedLayer(layers.single())
        idleMain()
        colorDialog().dismiss()
        idleMain()
        performAction(R.id.menu_item_undo)
        assertEquals(start, layers.single().color)
        performAction(R.id.menu_item_redo)
        assertEquals(Color.RED, layers.single().color)
    }

    private fun exportThroughTheDialog(name: String): File {
        val before = app.filesDir.listFiles()!!.toSet()
        // the menu item is hidden, so the dialog is shown as the editor's showExportDialog() does
        val dialog = ExportDialog().also { it.showNow(editor.childFragmentManager, "exportDialog") }.requireDialog() as AlertDialog
        dialog.findViewById<TextInputEditText>(R.id.textInputEditText)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // the worker zips into a tmp*.sp file beside the export and deletes it once it is copied
        var exported: File? = null
        waitUntil("export of '$name'") {
            val added = app.filesDir.listFiles()!!.toSet() - before
            // Accepted only when the file is non-empty and opens as a zip, so a file still being
            // written is not returned.
            exported = added.singleOrNull()?.takeIf {
                !it.name.startsWith("tmp") && it.length() > 0 && runCatching { ZipFile(it).close() }.isSuccess
            }
            exported != null
        }
        return exported!!
    }

    /**
     * Export is hidden in the menu but works through ExportDialog. The file gets the typed name
     * plus .sp and holds the project's two entries in a fixed order.
     */
    @Test
    fun exportWritesAnSpFileWithTheProjectsEntries() {
        openEditor()
        addTexture()
        assertFalse(menu.findItem(R.id.menu_item_export).isVisible)
        val exported = exportThroughTheDialog("shared")
        assertEquals("shared.sp", exported.name)
        ZipFile(exported).use { zip ->
            assertEquals(listOf("layers.spj", "texture.png"), zip.entries().toList().map { it.name })
        }
        // a blank name falls back to a dated one, with the extension once
        assertTrue(exportThroughTheDialog(" ").name.matches(Regex("export_\\d{8}_\\d{6}\\.sp")))
    }
}
