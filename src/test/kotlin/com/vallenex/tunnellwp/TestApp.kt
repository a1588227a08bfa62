package com.vallenex.tunnellwp

import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import com.bumptech.glide.Glide
import com.vallenex.tunnellwp.repository.PreferenceRepository
import com.vallenex.tunnellwp.repository.ProjectRoomDatabase
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.rajawali3d.util.Capabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor

/**
 * Robolectric uses this in place of App (its Test<Name> convention). Robolectric makes a new
 * application for every test, but the process-wide singletons outlive it: they are cleared first,
 * so every test starts like a fresh install.
 */
class TestApp : App() {
    override fun onCreate() {
        clearStatic(PreferenceRepository::class.java, "INSTANCE")
        (clearStatic(ProjectRoomDatabase::class.java, "INSTANCE") as ProjectRoomDatabase?)?.close()
        WorkManagerImpl.setDelegate(null)
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        Glide.tearDown()
        clearStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance")
        // There is no EGL to probe: Rajawali is told it has OpenGL ES 2.
        setStatic(Capabilities::class.java, "mGLESMajorVersion", 2)
        setStatic(Capabilities::class.java, "sGLChecked", true)
        super.onCreate()
    }

    private fun clearStatic(type: Class<*>, name: String): Any? =
        type.getDeclaredField(name).apply { isAccessible = true }.get(null).also { setStatic(type, name, null) }

    private fun setStatic(type: Class<*>, name: String, value: Any?) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for work that hops between threads. */
fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        idleMain()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
    }
}

/** Reads a private field, declared on the object's class or one of its superclasses. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    var type: Class<*>? = javaClass
    while (type != null) {
        type.declaredFields.firstOrNull { it.name == name }?.let { return it.apply { isAccessible = true }.get(this) as T }
        type = type.superclass
    }
    throw NoSuchFieldException(name)
}

/** What the GL thread does: creates the surface once, then draws a frame on every call. */
fun TunnelRenderer.frame() {
    if (!sceneInitialized) {
        onRenderSurfaceCreated(null, null, 320, 480)
        onRenderSurfaceSizeChanged(null, 320, 480)
    }
    onRenderFrame(null)
}

fun touch(view: View, action: Int, x: Float, y: Float) =
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

fun layOut(view: View, width: Int, height: Int) {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
}

fun pngOf(color: Int, width: Int = 16, height: Int = 16): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        .compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** An accelerometer that registers, on a display turned to ROTATION_90. */
fun addAccelerometerOnATurnedDisplay(sensorManager: SensorManager) {
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
}

/** A reading of x = 1, y = 2 is x = -2, y = 1 on the turned display; the renderer scales it by -0.153. */
fun assertAccelerometerSteers(sensorManager: SensorManager, renderer: TunnelRenderer) {
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        .setValues(floatArrayOf(1f, 2f, 3f)).build())
    renderer.frame()
    val k = -0.15306123f.toDouble()
    assertEquals(-2 * k, renderer.sensorVector.x, 1e-6)
    assertEquals(1 * k, renderer.sensorVector.y, 1e-6)
    assertEquals(3 * k, renderer.sensorVector.z, 1e-6)
}
