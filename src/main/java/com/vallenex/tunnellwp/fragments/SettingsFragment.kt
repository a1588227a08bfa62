/*
 * Shows a live preview of the tunnel renderer and a row of setting buttons that open dialogs for
 * the pattern image, shape, fog color and other options. Setting values live in activity-scoped
 * view models; observers set up in onViewCreated pass each change to the renderer and refresh the
 * matching thumbnail. The accelerometer is registered in onResume and unregistered in onPause, and
 * its readings are turned to match the display rotation before going to the renderer. Picking a
 * user image runs through a storage permission check, the system picker, onActivityResult, an ad,
 * and finally the view model. The options menu opens the live wallpaper chooser, the pattern
 * editor or the store page.
 */
package com.vallenex.tunnellwp.fragments

import android.Manifest
import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import com.vallenex.tunnellwp.App
import com.vallenex.tunnellwp.ProjectViewModel
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.SettingsActivity
import com.vallenex.tunnellwp.SettingsViewModel
import com.vallenex.tunnellwp.TunnelRenderer
import com.vallenex.tunnellwp.ads.AdViewModel
import com.vallenex.tunnellwp.ads.PopupAdFragment
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger
import com.vallenex.tunnellwp.wallpaper.TunnelWallpaperService
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.launch

import org.rajawali3d.math.vector.Vector3
import org.rajawali3d.view.SurfaceView

/**
 * The fragment is its own SensorEventListener, so the same instance is registered in onResume and
 * unregistered in onPause.
 */
class SettingsFragment : Fragment(), SensorEventListener {
    /**
     * Callback shape that reports whether a user image was applied, together with the pattern key
     * it was stored under.
     */
    interface UserImageListener {
        fun onResult(successful: Boolean, patternKey: Int)
    }

    /**
     * Scoped to the host activity, so these instances are shared with any other fragment of that
     * activity that also uses activityViewModels.
     */
    private val viewModel: SettingsViewModel by activityViewModels()
    private val projectViewModel: ProjectViewModel by activityViewModels()
    private val adViewModel: AdViewModel by activityViewModels()
    /**
     * Created in onCreateView; observers, sensor callbacks and onResume all use it, so none of
     * them may run before the view exists.
     */
    private lateinit var renderer: TunnelRenderer

    private var userImageListener: UserImageListener? = null
    /**
     * One vector is reused for every sensor event and rewritten in place, so no object is
     * allocated per reading.
     */
    private val accelVector = Vector3()
    private var mSensorManager: SensorManager? = null
    /**
     * Holds the result of registerListener; it gates both event handling and unregistering in
     * onPause.
     */
    private var accelIsRegistered = false
    /**
     * Display rotation as a Surface.ROTATION_* value, refreshed on each resume; 0 is ROTATION_0,
     * which leaves readings unchanged.
     */
    private var rotation = 0
    /**
     * Scratch copies taken before the axes are swapped, so a component that has already been
     * overwritten is never read again.
     */
    private var tempX = 0.0
    private var tempY = 0.0
    var selectedColorTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // A new renderer is built each time the view is inflated, so a recreated view never reuses
        // the previous surface's renderer.
        renderer = TunnelRenderer((requireActivity().application as App), false)

        val surfaceView: SurfaceView = view.findViewById(R.id.surface)
        surfaceView.setSurfaceRenderer(renderer)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set here, before onResume runs, because onResume dereferences it with !!.
        mSensorManager = requireContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        view.findViewById<AdView?>(R.id.adView)?.visibility = View.VISIBLE
        // An ad failure is caught so that it cannot stop the button and observer setup that
        // follows.
        try {
            view.findViewById<AdView?>(R.id.adView)?.loadAd(SettingsActivity.buildAdRequest())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setupSettingButtons()
        setupViewModel()
    }

    private fun updateImage(patternKey: Int) {

    }

    /**
     * Shows the native popup when a native ad is loaded. Otherwise it asks SettingsActivity for an
     * interstitial, which returns false if none is loaded. A host of any other type shows nothing.
     */
    private fun showPopupAd() {
        if (adViewModel.currentNativeAdLiveData.value != null) {
            PopupAdFragment().show(requireActivity().supportFragmentManager, null)
        } else {
            Logger.e("native ad is not loaded")
            (requireActivity() as? SettingsActivity)?.run {
                if (!showInterstitialAd())
                    Logger.e("interstitial ad is not loaded")
            }
        }
    }

    /**
     * Each setting row uses the same inner ids (textViewSetting, imageViewSetting), so every
     * lookup first finds the row and then the child inside it.
     */
    private fun setupSettingButtons() {
        requireView().findViewById<View>(R.id.settingImage).findViewById<TextView>(R.id.textViewSetting).text =
            getString(R.string.patterns_desc).capitalize()

        requireView().findViewById<View>(R.id.settingShape).findViewById<TextView>(R.id.textViewSetting).text =
            getString(R.string.shapes_desc).capitalize()

        requireView().findViewById<View>(R.id.settingColor1).findViewById<TextView>(R.id.textViewSetting).text =
            getString(R.string.fog_color)

        requireView().findViewById<View>(R.id.settingOther).findViewById<TextView>(R.id.textViewSetting).text =
            getString(R.string.other_desc).capitalize()

        // Only the Other row gets a fixed icon here; the other rows get their images from the view
        // model observers.
        requireView().findViewById<View>(R.id.settingOther).findViewById<ImageView>(R.id.imageViewSetting).setImageResource(
            R.drawable.ic_settings
        )

        requireView().findViewById<View>(R.id.settingOther).findViewById<ImageView>(R.id.imageViewSetting).scaleType =
            ImageView.ScaleType.CENTER_INSIDE

        requireView().findViewById<View>(R.id.settingImage).setOnClickListener {
            showImageFragment()
        }

        requireView().findViewById<View>(R.id.settingShape).setOnClickListener {
            showShapeFragment()
        }

        requireView().findViewById<View>(R.id.settingColor1).setOnClickListener {
            showFogColorFragment()
        }

        requireView().findViewById<View>(R.id.settingOther).setOnClickListener {
            showOtherSettingsFragment()
        }
    }

    private fun setupViewModel() {
        viewModel.shapePosLiveData.observe(viewLifecycleOwner) { shapePos ->
            Logger.d("SettingsFragment shape changed: $shapePos")
            // Renderer changes are queued with postRunnable instead of being called directly; the
            // lambda receives the renderer as it.
            renderer.postRunnable {
                it.setShape(shapePos, lifecycleScope)
            }
            // An unknown position makes getShape return null, and the shape thumbnail is then left
            // as it was.
            Prefs.getShape(shapePos)?.let { shape ->
                Glide.with(this)
                    .load(shape.drawableResId)
                    .centerCrop()
                    .into(
                        requireView().findViewById<View>(R.id.settingShape)
                            .findViewById(R.id.imageViewSetting)
                    )
            }
        }

        viewModel.patternUriLiveData.observe(viewLifecycleOwner) {
            Logger.d("SettingsFragment pattern changed: $it")
            loadPatternTexture(it)
        }

        viewModel.fogColorLiveData.observe(viewLifecycleOwner) { fogColor ->
            Logger.d("SettingsFragment fogColor changed: #${fogColor.toString(16)}")
            requireView().findViewById<View>(R.id.settingColor1)
                .findViewById<ImageView>(R.id.imageViewSetting)
                .setImageDrawable(ColorDrawable(fogColor))
            renderer.postRunnable {
                it.setFogColor(fogColor)
            }
        }

        viewModel.speedLiveData.observe(viewLifecycleOwner) { speed ->
            Logger.d("SettingsFragment speed changed: $speed")
            renderer.postRunnable {
                // The renderer takes speed as a Double, so the observed value is converted first.
                it.setTunnelSpeed(speed.toDouble())
            }
        }

        viewModel.fovLiveData.observe(viewLifecycleOwner) { fov ->
            Logger.d("SettingsFragment FOV changed: $fov")
            renderer.postRunnable {
                it.setCameraFOV(fov)
            }
        }

        viewModel.sensorEnabledLiveData.observe(viewLifecycleOwner) { enabled ->
            Logger.d("SettingsFragment sensorEnabled changed: $enabled")
            renderer.postRunnable {
                it.setSensorEnabled(enabled)
            }
        }

        // The progress bar is shown while isLoading is true and removed from layout (GONE)
        // otherwise.
        viewModel.isLoading.observe(viewLifecycleOwner) {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                if (it) View.VISIBLE else View.GONE
        }
    }

    /**
     * Loads in lifecycleScope. A null URI or a failed load gives a null bitmap, and both the
     * previous thumbnail and the previous texture are then kept.
     */
    private fun loadPatternTexture(patternUri: Uri?) {
        lifecycleScope.launch {
            val bitmap = if (patternUri != null) {
                try {
                    ProjectRepository.loadBitmap(requireContext(), patternUri)
                } catch (e: Exception) {
                    Logger.e("error loading texture", e)
                    null
                }
            } else {
                null
            }
            if (bitmap != null) {
                Logger.d("bitmap loaded: $patternUri")
                // requireView throws if the view was destroyed while the load was running; the
                // catch below logs that instead of crashing.
                try {
                    requireView().findViewById<View>(R.id.settingImage)
                        .findViewById<ImageView>(R.id.imageViewSetting).drawable.let {
                        if (it is BitmapDrawable) {
                            // Frees the pixels of the thumbnail's previous bitmap before the new
                            // one replaces it.
                            it.bitmap?.recycle()
                        }
                    }

                    requireView().findViewById<View>(R.id.settingImage)
                        .findViewById<ImageView>(R.id.imageViewSetting).setImageBitmap(
                        bitmap
                    )
                    // Unlike the observer updates, the pattern goes to the renderer directly
                    // rather than through postRunnable.
                    renderer.setPattern(bitmap)
                } catch (e: Exception) {
                    Logger.e("", e)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick from launchImagePicker is handled here; results for other request
        // codes, such as the wallpaper chooser, are ignored. A missing data URI is passed on as
        // null.
        if (requestCode == REQUEST_CODE_USER_IMG && resultCode == Activity.RESULT_OK) {
            saveAndApplyUserImage(data?.data)
        }
    }

    private fun saveAndApplyUserImage(
        userImgUri: Uri?
    ) {
        // The ad is shown first, and then the view model saves and applies the image.
        showPopupAd()
        viewModel.saveAndApplyUserImage(userImgUri)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Relaunches the picker once the requested permission has been granted; a denial or any
        // other request code is only logged.
        if (requestCode == REQUEST_CODE_STORAGE && hasReadStoragePermission()) {
            Logger.d("permission granted launching image picker")
            launchImagePicker()
        } else {
            Logger.e(
                "requestCode = $requestCode, permission granted = ${hasReadStoragePermission()}"
            )
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.title_activity_settings)
        // getDefaultSensor returns null on a device without an accelerometer, registerListener
        // then returns false, and the branch below turns the sensor feature off in both the
        // renderer and the view model.
        accelIsRegistered = mSensorManager!!.registerListener(
            this,
            mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_UI
        )

        try {
            // Read on every resume so that a changed orientation is picked up; if the lookup
            // fails, the previous rotation is kept.
            rotation =
                (requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        if (!accelIsRegistered) {
            Log.e("TunnelRenderer", "failed to register accelerometer")
            renderer.setSensorEnabled(false)
            viewModel.setSensorEnabled(false)
        }
    }

    override fun onPause() {
        // Unregisters only after a successful registration in onResume.
        mSensorManager?.run {
            if (accelIsRegistered)
                unregisterListener(this@SettingsFragment)
        }
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_settings, menu)
    }

    private fun showOverflowOptions(overflowBtn: View) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                val intent = Intent()
                // Asks the system to open its live wallpaper preview for this app's
                // TunnelWallpaperService.
                intent.action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER
                intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(requireActivity(), TunnelWallpaperService::class.java)
                )
                startActivityForResult(intent, REQUEST_CODE_WALLPAPER)
                true
            }
            R.id.action_pattern_editor -> {
                showPatternFragment()
                true
            }
            R.id.action_rate -> {
                // The market: scheme needs a store app to handle it; without one, startActivity
                // throws ActivityNotFoundException and a Snackbar is shown instead.
                val marketUri = Uri.parse("market://details?id=" + requireActivity().packageName)
                val intent = Intent(Intent.ACTION_VIEW, marketUri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Snackbar.make(
                        requireView(),
                        " unable to find market app", Snackbar.LENGTH_LONG
                    ).show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Remaps the x and y axes from device coordinates to the current display orientation; z is
        // never changed. Example: at ROTATION_90, a reading of (3, 4, 9.8) becomes (-4, 3, 9.8).
        // ROTATION_0 matches no branch and passes the reading through unchanged.
        if (accelIsRegistered && event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            accelVector.setAll(
                event.values[0].toDouble(),
                event.values[1].toDouble(),
                event.values[2].toDouble()
            )

            when (rotation) {
                Surface.ROTATION_90 -> {
                    tempX = accelVector.x
                    tempY = accelVector.y
                    accelVector.x = -tempY
                    accelVector.y = tempX
                }
                Surface.ROTATION_180 -> {
                    tempX = accelVector.x
                    tempY = accelVector.y
                    accelVector.x = -tempX
                    accelVector.y = -tempY
                }
                Surface.ROTATION_270 -> {
                    tempX = accelVector.x
                    tempY = accelVector.y
                    accelVector.x = tempY
                    accelVector.y = -tempX
                }
            }
            renderer.setSensorVector(accelVector.x, accelVector.y, accelVector.z)
        }
    }

    /**
     * Starts a native ad refresh before the picker opens; showPopupAd later checks whether that ad
     * is loaded. Without permission it requests it instead, and onRequestPermissionsResult calls
     * back here once the permission is granted.
     */
    fun launchImagePicker() {
        if (hasReadStoragePermission()) {
            adViewModel.refreshNativeAd()
            val intent = Intent()
            intent.action = Intent.ACTION_PICK
            intent.type = "image/*"
            startActivityForResult(intent, REQUEST_CODE_USER_IMG)
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_CODE_STORAGE
            )
        }
    }

    /**
     * Checked against the activity, and rechecked both before launching the picker and after each
     * permission result.
     */
    private fun hasReadStoragePermission(): Boolean =
        ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    private fun showShapeFragment() {
        // Reuses a dialog already attached under the tag, otherwise creates one; the same pattern
        // is used for the pattern, fog color and other dialogs.
        var shapesFrag = childFragmentManager.findFragmentByTag(SHAPE_FRAG_TAG) as? ShapesFragment

        if (shapesFrag == null) {
            shapesFrag = ShapesFragment.newInstance()
        }

        shapesFrag.show(childFragmentManager, SHAPE_FRAG_TAG)
        Logger.d("showing shape fragment")
    }

    private fun showImageFragment() {
        // Unlike the other dialogs, any existing image list is removed and a fresh one is shown
        // within the same transaction.
        val transaction = childFragmentManager.beginTransaction()

        childFragmentManager.findFragmentByTag(IMAGE_FRAG_TAG)?.run {
            transaction.remove(this)
        }

        ImageListFragment.newInstance().show(transaction, IMAGE_FRAG_TAG)
    }

    private fun showPatternFragment() {
        var patternFrag =
            childFragmentManager.findFragmentByTag(PATTERN_FRAG_TAG) as? PatternFragment

        if (patternFrag == null) {
            patternFrag = PatternFragment.newInstance()
        }

        patternFrag.show(childFragmentManager, PATTERN_FRAG_TAG)
    }

    private fun showFogColorFragment() {
        var fogColorFragment =
            childFragmentManager.findFragmentByTag(COLOR_FRAG_TAG) as? FogColorFragment

        if (fogColorFragment == null) {
            fogColorFragment = FogColorFragment.newInstance()
        }

        fogColorFragment.show(childFragmentManager, COLOR_FRAG_TAG)
    }

    private fun showOtherSettingsFragment() {
        var otherFragment =
            childFragmentManager.findFragmentByTag(OTHER_FRAG_TAG) as? OtherFragment

        if (otherFragment == null) {
            otherFragment = OtherFragment.newInstance()
        }

        otherFragment.show(childFragmentManager, OTHER_FRAG_TAG)
    }

    /**
     * Request codes tell the activity and permission results apart, and the tags identify dialogs
     * within childFragmentManager.
     */
    companion object {
        private const val SHOW_FEATURE_IMAGES_DIALOG_KEY = "showFeatureImages"

        private const val REQUEST_CODE_IMAGE = 101

        // Request code for launching Wallpaper Picker Activity
        private const val REQUEST_CODE_WALLPAPER = 103

        private const val REQUEST_CODE_USER_IMG = 120

        private const val REQUEST_CODE_STORAGE = 121

        private const val SHAPE_FRAG_TAG = "shapeFrag"

        private const val IMAGE_FRAG_TAG = "imageFrag"

        private const val PATTERN_FRAG_TAG = "patternFrag"

        private const val COLOR_FRAG_TAG = "colorFrag"

        private const val OTHER_FRAG_TAG = "otherFrag"

        private const val NEW_FRAG_TAG = "newFrag"

        private const val FILE_FRAG_TAG = "fileFrag"
    }
}
