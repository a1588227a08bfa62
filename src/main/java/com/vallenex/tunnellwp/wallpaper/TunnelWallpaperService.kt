/*
 * Runs a Rajawali live wallpaper whose engine drives a TunnelRenderer from stored preferences and
 * the accelerometer. The service builds one engine, with its own renderer, each time the system
 * asks for one. While the wallpaper is visible, the engine observes the preference LiveData values
 * and posts each change to the renderer through postRunnable. The accelerometer is registered in
 * onCreate, and its readings are remapped to the display rotation before reaching the renderer.
 * onDestroy unregisters the sensor and cancels the job behind the engine's main-thread coroutine
 * scope, which stops any pending texture load.
 */
package com.vallenex.tunnellwp.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.WindowManager
import androidx.lifecycle.Observer
import com.vallenex.tunnellwp.App
import com.vallenex.tunnellwp.TunnelRenderer
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.rajawali3d.math.vector.Vector3
import org.rajawali3d.wallpaper.Wallpaper

class TunnelWallpaperService : Wallpaper() {
    override fun onCreateEngine(): WallpaperService.Engine {
        val renderer = TunnelRenderer(application as App, true)
        return TunnelWallpaperEngine(
            applicationContext,
            renderer
        )
    }

    protected inner class TunnelWallpaperEngine(context: Context, val renderer: TunnelRenderer) :
        WallpaperEngine(context, renderer), SensorEventListener {
        val preferenceRepository = (application as App).preferenceRepository
        val projectRepository = (application as App).projectRepository
        val patternObserver = Observer<Uri?> { uri: Uri? -> loadPatternTexture(context, uri) }
        val shapePosObserver = Observer<Int> { shapePos ->
            Logger.d("WallpaperService shape changed: $shapePos")
            // The change reaches the renderer as a queued runnable. setShape receives the engine's
            // scope, so coroutines it starts there end when onDestroy cancels job.
            renderer.postRunnable {
                it.setShape(
                    shapePos,
                    scope
                )
            }
        }
        val fogColorObserver = Observer<Int> { fogColor ->
            Logger.d("WallpaperService fog color changed: $fogColor")
            renderer.postRunnable { it.setFogColor(fogColor) }
        }
        val speedObserver = Observer<Float> { speed ->
            Logger.d("WallpaperService speed changed: $speed")
            renderer.postRunnable { it.setTunnelSpeed(speed.toDouble()) }
        }
        val fovObserver = Observer<Float> { fov ->
            Logger.d("WallpaperService FOV changed: $fov")
            renderer.postRunnable { it.setCameraFOV(fov) }
        }
        val sensorEnabledObserver = Observer<Boolean> { enabled ->
            Logger.d("WallpaperService sensor enabled changed: $enabled")
            renderer.postRunnable { it.setSensorEnabled(enabled) }
        }
        /**
         * Parent of every coroutine launched from scope. onDestroy cancels it.
         */
        private val job = Job()
        val scope = CoroutineScope(Dispatchers.Main + job)
        private val mSensorManager: SensorManager =
            context.getSystemService(SENSOR_SERVICE) as SensorManager
        /**
         * Holds the result of registerListener. It guards both unregistering and the handling of
         * sensor events.
         */
        private var accelIsRegistered = false
        /**
         * Read once in onCreate and never refreshed. If the lookup throws, it stays 0, and
         * readings then pass through unremapped.
         */
        private var rotation = 0
        /**
         * Scratch copies of the original x and y, so both can be read while the axes are swapped.
         */
        private var tempX = 0.0
        private var tempY = 0.0

        /**
         * One vector is reused for every sensor event rather than allocating a new one.
         */
        private val accelVector = Vector3()

        /**
         * A null uri returns early and leaves the current pattern in place. A load failure is only
         * logged, and the renderer keeps its old pattern. The bitmap is recycled as soon as
         * setPattern returns, so setPattern must not keep a reference to it.
         */
        fun loadPatternTexture(context: Context, uri: Uri?) {
            Logger.d("WallpaperService pattern changed: $uri")
            if (uri == null) return
            scope.launch {
                var bitmap: Bitmap? = null
                try {
                    bitmap = ProjectRepository.loadBitmap(context, uri)
                } catch (e: Exception) {
                    Logger.e("error loading texture", e)
                }
                if (bitmap != null) {
                    renderer.setPattern(bitmap)
                    bitmap.recycle()
                }
            }
        }

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            // getDefaultSensor returns null on devices without an accelerometer, and
            // registerListener then returns false.
            accelIsRegistered = mSensorManager.registerListener(
                this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI
            )

            try {
                rotation =
                    (mContext.applicationContext.getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // On failure the renderer's sensor input is turned off and false is stored in
            // preferences. Once the wallpaper is visible, sensorEnabledObserver therefore also
            // receives false.
            if (!accelIsRegistered) {
                Log.e("TunnelRenderer", "failed to register accelerometer")
                renderer.setSensorEnabled(false)
                preferenceRepository.sensorEnabled = false
            }
        }

        /**
         * The listener is removed before the base engine is torn down. Cancelling job afterwards
         * drops any texture load still in flight.
         */
        override fun onDestroy() {
            if (accelIsRegistered) {
                mSensorManager.unregisterListener(this)
            }
            super.onDestroy()
            job.cancel()
        }

        /**
         * Observers exist only while visible, so hidden wallpapers ignore setting changes. A
         * LiveData that already holds a value delivers it to a newly added observer, which resyncs
         * the renderer with every stored setting each time the wallpaper is shown.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (visible) {
                preferenceRepository.patternUriLiveData.observeForever(patternObserver)
                preferenceRepository.shapePosLiveData.observeForever(shapePosObserver)
                preferenceRepository.fogColorLiveData.observeForever(fogColorObserver)
                preferenceRepository.speedLiveData.observeForever(speedObserver)
                preferenceRepository.fovLiveData.observeForever(fovObserver)
                preferenceRepository.sensorEnabledLiveData.observeForever(sensorEnabledObserver)
            } else {
                preferenceRepository.patternUriLiveData.removeObserver(patternObserver)
                preferenceRepository.shapePosLiveData.removeObserver(shapePosObserver)
                preferenceRepository.fogColorLiveData.removeObserver(fogColorObserver)
                preferenceRepository.speedLiveData.removeObserver(speedObserver)
                preferenceRepository.fovLiveData.removeObserver(fovObserver)
                preferenceRepository.sensorEnabledLiveData.removeObserver(sensorEnabledObserver)
            }
        }

        override fun onSensorChanged(event: SensorEvent) {
            try {
                // Events arriving after a failed registration are ignored.
                if (accelIsRegistered) {
                    if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
                    accelVector.setAll(
                        event.values[0].toDouble(),
                        event.values[1].toDouble(),
                        event.values[2].toDouble()
                    )
                    // remap the accelerometer axes to the current display rotation
                    when (rotation) {
                        // Example: a reading of x=2, y=5 becomes x=-5, y=2. ROTATION_0 matches no
                        // branch and passes through unchanged, and z is never altered.
                        Surface.ROTATION_90 -> {
                            tempX = accelVector.x
                            tempY = accelVector.y
                            accelVector.x = -tempY
                            accelVector.y = tempX
                        }
                        // Example: x=2, y=5 becomes x=-2, y=-5.
                        Surface.ROTATION_180 -> {
                            tempX = accelVector.x
                            tempY = accelVector.y
                            accelVector.x = -tempX
                            accelVector.y = -tempY
                        }
                        // Example: x=2, y=5 becomes x=5, y=-2.
                        Surface.ROTATION_270 -> {
                            tempX = accelVector.x
                            tempY = accelVector.y
                            accelVector.x = tempY
                            accelVector.y = -tempX
                        }
                    }
                    // Called directly from the sensor callback, not through postRunnable.
                    renderer.setSensorVector(
                        accelVector.x,
                        accelVector.y,
                        accelVector.z
                    )
                }
            } catch (t: Throwable) {
                // Any error is printed and swallowed, so one bad event does not end sensor
                // handling.
                t.printStackTrace()
            }
        }

        /**
         * Accuracy changes are ignored. Readings are used whatever their accuracy.
         */
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }
}
