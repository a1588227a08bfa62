package com.vallenex.tunnellwp

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.bumptech.glide.Glide
import com.vallenex.tunnellwp.repository.PreferenceRepository
import com.vallenex.tunnellwp.repository.ProjectRoomDatabase
import org.junit.Assert.assertTrue
import org.rajawali3d.util.Capabilities
import org.robolectric.Shadows.shadowOf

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
        // There is no GPU to probe: Rajawali's SurfaceView is told it has OpenGL ES 2.
        Capabilities::class.java.getDeclaredField("mGLESMajorVersion").apply { isAccessible = true }.setInt(null, 2)
        Capabilities::class.java.getDeclaredField("sGLChecked").apply { isAccessible = true }.setBoolean(null, true)
        super.onCreate()
    }

    private fun clearStatic(type: Class<*>, name: String): Any? {
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        return field.get(null).also { field.set(null, null) }
    }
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
