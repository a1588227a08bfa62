/*
 * Launches SettingsActivity under Robolectric and works through its rows. Each row opens a dialog
 * fragment, looked up by tag in SettingsFragment's child fragment manager. The test taps inside
 * the dialog and then checks the preference repository, the row image and the TunnelRenderer read
 * from the fragment's private field. The renderer takes new values on frame(), so tests call it
 * before reading the scene or camera. Image picking with its permission request, the menu intents
 * and sensor registration are covered too, and main-looper tasks are flushed with idleMain after
 * each action.
 */
package com.vallenex.tunnellwp

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.SensorManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.vallenex.tunnellwp.fragments.SettingsFragment
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.views.ColorPickerView
import com.vallenex.tunnellwp.views.DirectionalSeekbar
import com.vallenex.tunnellwp.wallpaper.TunnelWallpaperService
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rajawali3d.view.SurfaceView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = app.preferenceRepository
    private lateinit var activity: SettingsActivity
    /**
     * The settings fragment is taken to be the first one the activity's fragment manager holds.
     */
    private val fragment get() = activity.supportFragmentManager.fragments.first() as SettingsFragment
    private val renderer get() = fragment.field<TunnelRenderer>("renderer")

    private fun launch() {
        // setup() takes the activity through create, start, resume and visible, and idleMain runs
        // the tasks those steps post.
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleMain()
    }

    private fun row(id: Int) = activity.findViewById<View>(id)
    private fun label(id: Int) = row(id).findViewById<TextView>(R.id.textViewSetting).text.toString()
    private fun rowImage(id: Int) = row(id).findViewById<ImageView>(R.id.imageViewSetting)

    private fun openDialog(rowId: Int, tag: String): DialogFragment {
        row(rowId).performClick()
        idleMain()
        // The cast fails if clicking the row did not show a dialog under that tag.
        return fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    /**
     * Within this class, a call with a DialogFragment resolves to this member instead of Kotlin's
     * listOf. It lays out the dialog's RecyclerView so view holders for the first positions exist.
     */
    private fun listOf(dialog: DialogFragment) = (dialog.requireView() as RecyclerView).also {
        layOut(it, 1000, 1000)
        idleMain()
    }

    private fun bitmapOf(view: ImageView) = (view.drawable as BitmapDrawable).bitmap

    @Test
    fun launchShowsTheRowsAndThePreview() {
        // The colour is stored before launch so the row reads it when the screen is built.
        prefs.fogColor = Color.BLUE
        launch()
        assertEquals("Tunnel settings", activity.title)
        assertEquals("Pattern", label(R.id.settingImage))
        assertEquals("Shape", label(R.id.settingShape))
        assertEquals("Fog colour", label(R.id.settingColor1))
        assertEquals("Other settings", label(R.id.settingOther))
        assertEquals(Color.BLUE, (rowImage(R.id.settingColor1).drawable as ColorDrawable).color)
        waitUntil("shape image") { rowImage(R.id.settingShape).drawable != null }
        // the default pattern, wood_spiral.jpg, is shown and handed to the renderer
        waitUntil("pattern preview") { rowImage(R.id.settingImage).drawable is BitmapDrawable }
        // Comparing a preview pixel with a renderer bitmap pixel shows that the row and the tunnel
        // use the same image.
        assertEquals(bitmapOf(rowImage(R.id.settingImage)).getPixel(128, 128), renderer.bitmap.getPixel(512, 512))
        val surface = activity.findViewById<SurfaceView>(R.id.surface)
        // The surface view's renderer delegate holds this same renderer instance, read through its
        // private fields.
        assertSame(renderer, surface.field<Any>("mRendererDelegate").field<Any>("mRenderer"))
    }

    @Test
    fun pickingABundledPatternStoresAndShowsIt() {
        launch()
        val sheet = openDialog(R.id.settingImage, "imageFrag")
        val list = listOf(sheet)
        // "add user image", then the three bundled patterns
        assertEquals(4, list.adapter!!.itemCount)
        // Position 1 is the first bundled pattern, after the add-image entry.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idleMain()
        val uri = prefs.patternUri!!
        assertEquals("file:///android_asset/hd_patterns/hd_bubbles.jpg", uri.toString())
        // Picking a pattern dismisses the sheet.
        assertFalse(sheet.isAdded)
        // The preview loads asynchronously, so the check waits until a pixel turns mostly blue
        // instead of reading the old image.
        waitUntil("preview of the picked pattern") {
            (rowImage(R.id.settingImage).drawable as? BitmapDrawable)?.bitmap?.getPixel(10, 10)?.let { Color.blue(it) > 240 } == true
        }
        assertEquals(bitmapOf(rowImage(R.id.settingImage)).getPixel(128, 128), renderer.bitmap.getPixel(512, 512))
    }

    private fun registerPickedImage(): Uri {
        val uri = Uri.parse("content://media/external/images/media/42")
        val png = pngOf(Color.GREEN, 64, 64)
        // The picked image is a 64x64 green PNG, with a fresh stream for each open.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        return uri
    }

    private fun tapAddUserImage() {
        // Position 0 is the add-user-image entry.
        listOf(openDialog(R.id.settingImage, "imageFrag")).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleMain()
    }

    @Test
    fun ownImageIsCopiedAndStoredAsThePattern() {
        launch()
        // The permission is granted before the tap, so the pick intent starts at once without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        tapAddUserImage()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val before = prefs.patternUri
        // the fragment's observer of isLoading runs first: this one sees the progress bar it set
        val progressBar = activity.findViewById<View>(R.id.progressBar)
        val shown = mutableListOf<Int>()
        // Observing starts with the current value, so the recorded visibilities are hidden, shown
        // while copying, then hidden again.
        ViewModelProvider(activity).get(SettingsViewModel::class.java).isLoading.observeForever { shown.add(progressBar.visibility) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(registerPickedImage()))
        waitUntil("user image stored") { prefs.patternUri != before }
        idleMain()
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), shown)
        val copy = prefs.patternUri!!
        // The picked image is copied into filesDir, and the stored pattern points at that copy
        // rather than at the content uri.
        assertEquals(app.filesDir.absolutePath, java.io.File(copy.path!!).parent)
        // The renderer follows the stored uri and ends up showing the green image.
        waitUntil("green pattern preview") { Color.green(renderer.bitmap.getPixel(512, 512)) == 255 }

        // a result without data changes nothing
        tapAddUserImage()
        // A null data intent with RESULT_OK leaves the pattern as it was.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idleMain()
        assertEquals(copy, prefs.patternUri)
    }

    @Test
    fun ownImageAsksForThePermissionFirst() {
        launch()
        tapAddUserImage()
        // Without the permission no pick intent starts, and the safe calls allow for no activity
        // having been started at all.
        assertNotEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult?.intent?.action)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // 0 is PackageManager.PERMISSION_GRANTED, so the activity goes on to start the pick.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idleMain()
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun shapeDialogStoresTheTappedShape() {
        launch()
        val list = listOf(openDialog(R.id.settingShape, "shapeFrag"))
        // Five shapes are listed, and position 0 is highlighted by default.
        assertEquals(5, list.adapter!!.itemCount)
        val selected = activity.resources.getColor(R.color.selected_color)
        assertEquals(selected, (list.findViewHolderForAdapterPosition(0)!!.itemView.background as ColorDrawable).color)
        // Tapping position 2 stores it and moves the highlight there.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idleMain()
        assertEquals(2, prefs.shapePos)
        assertEquals(selected, (list.findViewHolderForAdapterPosition(2)!!.itemView.background as ColorDrawable).color)
        // the row shows the orange 12-point star
        waitUntil("star image in the row") {
            (rowImage(R.id.settingShape).drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) } == Color.rgb(255, 152, 0)
        }
        // repeatV 6 of the star gives 6 + 2 sections
        waitUntil("star tunnel") { renderer.frame(); renderer.sections.size == 8 }
    }

    @Test
    fun fogColourIsPickedStoredAndShown() {
        launch()
        val dialog = openDialog(R.id.settingColor1, "colorFrag")
        val picker = dialog.requireView().findViewById<ColorPickerView>(R.id.colorPicker)
        // The picker is laid out at 400x300 so the touch below falls on known coordinates.
        layOut(picker, 400, 300)
        // top right of the saturation/brightness square (x 0..360, the hue bar right of it): the
        // full colour of hue 0, red
        touch(picker, MotionEvent.ACTION_DOWN, 360f, 0f)
        idleMain()
        val picked = prefs.fogColor
        // The one touch stores red, which then shows in the dialog preview, in the row, and as the
        // scene background after one frame.
        assertEquals(Color.RED, picked)
        val preview = dialog.requireView().findViewById<FrameLayout>(R.id.colorPreview)
        assertEquals(picked, (preview.background as ColorDrawable).color)
        assertEquals(picked, (rowImage(R.id.settingColor1).drawable as ColorDrawable).color)
        renderer.frame()
        assertEquals(picked, renderer.currentScene.backgroundColor)
        // Tapping the preview closes the dialog.
        preview.performClick()
        idleMain()
        assertFalse(dialog.isAdded)
    }

    @Test
    fun otherSettingsAreStored() {
        launch()
        val view = openDialog(R.id.settingOther, "otherFrag").requireView()
        val speed = view.findViewById<DirectionalSeekbar>(R.id.speedSeekbar)
        val fov = view.findViewById<DirectionalSeekbar>(R.id.fovSeekbar)
        // Both bars get the same 420 px layout as in the helper tests, so their tracks span x
        // 10..410.
        layOut(speed, 420, 100)
        layOut(fov, 420, 100)
        // the bar spans x 10..410 (a 20 px thumb); the right end is full speed, the left end the minimum FOV
        touch(speed, MotionEvent.ACTION_DOWN, 410f, 90f)
        touch(fov, MotionEvent.ACTION_DOWN, 0f, 90f)
        // The switch starts off and one click turns it on, as the assertion below expects.
        view.findViewById<SwitchCompat>(R.id.sensorSwitch).performClick()
        idleMain()
        assertEquals(Prefs.MAX_TUNNEL_SPEED, prefs.speed)
        assertEquals(Prefs.MIN_FOV, prefs.fov)
        assertTrue(prefs.sensorEnabled)
        renderer.frame()
        // Speed and sensor state are read from the renderer's private fields after a frame has
        // applied them.
        assertEquals(Prefs.MAX_TUNNEL_SPEED.toDouble(), renderer.field<Double>("tunnelSpeed"), 1e-6)
        assertEquals(Prefs.MIN_FOV.toDouble(), renderer.currentCamera.fieldOfView, 1e-6)
        assertTrue(renderer.field<Boolean>("sensorEnabled"))
        // the centre of the speed bar snaps to 0
        touch(speed, MotionEvent.ACTION_MOVE, 215f, 90f)
        idleMain()
        assertEquals(0f, prefs.speed)
    }

    @Test
    fun menuSetsTheWallpaperAndRates() {
        launch()
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        // The settings item asks the system to change the live wallpaper to this app's service.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(ComponentName(activity, TunnelWallpaperService::class.java),
            intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))

        shadowOf(activity).clickMenuItem(R.id.action_rate)
        // The rate item opens the store page for this package.
        assertEquals(Uri.parse("market://details?id=com.vallenex.tunnellwp"), shadowOf(activity).nextStartedActivity.data)
        // without a market app a Snackbar says so
        shadowOf(app).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        idleMain()
        assertNotEquals(null, findSnackbarText(activity.window.decorView))
    }

    /**
     * Depth-first search of the view tree that returns the text of the first Snackbar layout
     * found, or null if there is none.
     */
    private fun findSnackbarText(view: View): String? = when {
        view is Snackbar.SnackbarLayout -> view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findSnackbarText(view.getChildAt(it)) }
        else -> null
    }

    private val sensorManager get() = app.getSystemService(SensorManager::class.java)

    @Test
    fun accelerometerSteersTheTunnelForTheDisplayRotation() {
        // The accelerometer is added before launch so it is present when the listener registers.
        addAccelerometerOnATurnedDisplay(sensorManager)
        launch()
        assertAccelerometerSteers(sensorManager, renderer)
    }

    @Test
    fun sensorIsSwitchedOffWhenNoAccelerometerRegisters() {
        // The preference is on before launch, so only the failed registration can switch it off.
        prefs.sensorEnabled = true
        // With listeners forced to fail, registration reports failure, and the app answers by
        // clearing the stored sensor preference.
        shadowOf(sensorManager).setForceListenersToFail(true)
        launch()
        assertFalse(prefs.sensorEnabled)
    }
}
