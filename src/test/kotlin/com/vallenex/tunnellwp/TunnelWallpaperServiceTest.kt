/*
 * Drives the wallpaper engine and its TunnelRenderer with no GPU: each test sets stored
 * preferences, builds an engine through Robolectric, then steps frames by hand, with frame() for
 * the GL thread's work and render() for one timed step of the private onRender. Results are read
 * from private renderer and plugin fields through the field helper. Work that hops threads is
 * awaited with waitUntil, which idles the main looper between checks.
 */
package com.vallenex.tunnellwp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.service.wallpaper.WallpaperService
import com.android.internal.os.HandlerCaller
import com.vallenex.tunnellwp.repository.Project
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.wallpaper.TunnelWallpaperService
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rajawali3d.math.vector.Vector2
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class TunnelWallpaperServiceTest {
    /**
     * Getters rather than stored values, so each access reads the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = app.preferenceRepository
    private val sensorManager get() = app.getSystemService(SensorManager::class.java)

    /**
     * Builds the engine as the system would: the service is set up and asked for an engine, the
     * engine gets a HandlerCaller whose callback returns null for every call, and onCreate runs
     * with the engine's own surface holder. The renderer is then read from the engine's renderer
     * field.
     */
    private fun createEngine(): Pair<WallpaperService.Engine, TunnelRenderer> {
        val engine = Robolectric.setupService(TunnelWallpaperService::class.java).onCreateEngine()
        // what the system's attach would give the engine: the caller its surface updates go to
        val ignore = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HandlerCaller.Callback::class.java)) { _, _, _ -> null }
        WallpaperService.Engine::class.java.getDeclaredField("mCaller").apply { isAccessible = true }
            .set(engine, HandlerCaller(app, Looper.getMainLooper(), ignore as HandlerCaller.Callback, true))
        engine.onCreate(engine.surfaceHolder)
        return engine to engine.field("renderer")
    }

    /**
     * onRender is private, so it is called by reflection with a zero first argument and the chosen
     * step, advancing the tunnel by exactly that step with no clock involved.
     */
    private fun TunnelRenderer.render(deltaTime: Double) {
        javaClass.getDeclaredMethod("onRender", Long::class.java, Double::class.java)
            .apply { isAccessible = true }.invoke(this, 0L, deltaTime)
    }

    /**
     * The middle pixel; for a 16 by 16 image that is (8, 8).
     */
    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * Every preference stored before the engine exists must reach the renderer once it is visible.
     */
    @Test
    fun visibleEngineFollowsEveryStoredSetting() {
        prefs.shapePos = 4
        prefs.fogColor = Color.GREEN
        prefs.speed = 1.5f
        prefs.fov = 20f
        prefs.sensorEnabled = true
        val (engine, renderer) = createEngine()
        engine.onVisibilityChanged(true)
        // heart: repeatV 6 gives 6 + 2 sections of the parsed model, each with the tunnel material
        waitUntil("heart tunnel") { renderer.frame(); renderer.sections.size == 8 }
        assertTrue(renderer.currentModel!!.geometry.numVertices > 0)
        renderer.sections.forEach { assertSame(renderer.material, it.material) }
        assertEquals(Color.GREEN, renderer.currentScene.backgroundColor)
        val plugin = renderer.field<TunnelMaterialPlugin>("tunnelMaterialPlugin")
        // Color.GREEN is 0xFF00FF00, so the plugin must hold red, green and blue as 0, 1 and 0.
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), plugin.field<FloatArray>("fogColor"), 0f)
        assertEquals(1.5, renderer.field<Double>("tunnelSpeed"), 1e-6)
        assertEquals(20.0, renderer.currentCamera.fieldOfView, 1e-6)
        assertTrue(renderer.field<Boolean>("sensorEnabled"))

        // While hidden, a new fog colour must not reach the scene: after the looper idles and a
        // frame runs, the background is still green.
        engine.onVisibilityChanged(false)
        prefs.fogColor = Color.RED
        idleMain()
        renderer.frame()
        assertEquals(Color.GREEN, renderer.currentScene.backgroundColor)
    }

    /**
     * Done once the middle pixel of the renderer's bitmap equals the expected colour, so a pattern
     * counts as shown only after its texture has replaced the previous one.
     */
    private fun patternShown(renderer: TunnelRenderer, expected: Int) =
        waitUntil("pattern #${Integer.toHexString(expected)}") { renderer.frame(); centre(renderer.bitmap) == expected }

    @Test
    fun patternLoadsFromAnAssetAUserImageAndAProject() {
        val (engine, renderer) = createEngine()
        engine.onVisibilityChanged(true)
        // the default pattern, a bundled asset
        patternShown(renderer, centre(BitmapFactory.decodeStream(app.assets.open("hd_patterns/wood_spiral.jpg"))))

        val userImage = File(app.filesDir, "userImg_1.png")
        userImage.writeBytes(pngOf(Color.BLUE))
        prefs.patternUri = Uri.fromFile(userImage)
        patternShown(renderer, Color.BLUE)

        // A project is a zip in the projects folder whose texture.png entry holds the pattern; the
        // URI from getUriFromProject selects it.
        val project = Project("saved.sp")
        ZipOutputStream(File(ProjectRepository.getProjectsDir(app), project.filename).outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("texture.png"))
            zip.write(pngOf(Color.RED))
            zip.closeEntry()
        }
        prefs.patternUri = ProjectRepository.getUriFromProject(project)
        patternShown(renderer, Color.RED)
    }

    @Test
    fun renderRunsQueuedWorkAndMovesTheSections() {
        val renderer = TunnelRenderer(app, true)
        var ran = false
        // The first item throws, yet the second still runs in the same frame, so a failing item
        // must not stop the queue.
        renderer.postRunnable { throw IllegalStateException("a failing item") }
        renderer.postRunnable { ran = true }
        renderer.frame()
        assertTrue(ran)

        renderer.postRunnable { it.setShape(0, kotlinx.coroutines.MainScope()) }
        waitUntil("round tunnel") { renderer.frame(); renderer.isModelPrepared() }
        // 6 + 2 sections: a section is 1/6 long, the wrap limits are 1/12 and -13/12
        renderer.setTunnelSpeed(-2.0)
        renderer.render(1.0)
        // The expected offset is a tenth of speed times step: -2 × 1 × 0.1 = -0.2.
        assertEquals(-0.2, renderer.field<Double>("offset"), 1e-9)
        // Section i is expected at i/6 plus the offset, less 1 when that passes 1/12, plus 0.05:
        // section 0 is -0.2 + 0.05 = -0.15; section 7, at 7/6 - 0.2 ≈ 0.97, wraps down by 1 first.
        assertEquals(-0.15, renderer.sections[0].z, 1e-9)
        assertEquals(1.0 / 6 - 0.2 + 0.05, renderer.sections[1].z, 1e-9)
        assertEquals(7.0 / 6 - 0.2 - 1.0 + 0.05, renderer.sections[7].z, 1e-9)
        assertEquals(0.01 / 6, renderer.sections[3].scaleZ, 1e-12)
        repeat(5) { renderer.render(1.0) }
        // -1.2 wraps to -0.2
        assertEquals(-0.2, renderer.field<Double>("offset"), 1e-9)
        // without the sensor the skew circles, 0.4 rad a second
        val angle = renderer.field<Double>("skewA")
        renderer.setTunnelSpeed(2.0)
        renderer.render(1.5)
        // From -0.2 the step adds 2 × 1.5 × 0.1 = 0.3, reaching 0.1, which passes 1/12 and wraps
        // down by 1 to -0.9.
        assertEquals(-0.9, renderer.field<Double>("offset"), 1e-9)
        val skew = renderer.field<TunnelMaterialPlugin>("tunnelMaterialPlugin").field<Vector2>("skew")
        // 1.5 s at 0.4 rad a second turns the skew by 0.6 rad, and it stays a unit vector.
        assertEquals(cos(angle + 0.6), skew.x, 1e-6)
        assertEquals(sin(angle + 0.6), skew.y, 1e-6)
        // with it, the smoothed sensor vector steers: the first step from rest is 0.08 of it
        renderer.setSensorEnabled(true)
        renderer.setSensorVector(1.0, -2.0, 0.0)
        renderer.render(1.0)
        // The vector (1, -2, 0) scaled by -0.15306123 is (-0.153, 0.306); the first smoothed step
        // takes 0.08 of each.
        assertEquals(0.08 * -0.15306123f, skew.x, 1e-6)
        assertEquals(0.08 * 2 * 0.15306123f, skew.y, 1e-6)

        // An xOffset of 0.5 with an xOffsetStep of 0.25 must move the camera to x 0.004975 once a
        // frame has run.
        renderer.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0)
        renderer.frame()
        assertEquals(0.004975, renderer.currentCamera.x, 1e-6)
    }

    @Test
    fun accelerometerIsRemappedForTheDisplayRotation() {
        addAccelerometerOnATurnedDisplay(sensorManager)
        val (_, renderer) = createEngine()
        assertAccelerometerSteers(sensorManager, renderer)
    }

    /**
     * With every listener registration forced to fail, creating the engine must clear both the
     * stored setting and the renderer's flag.
     */
    @Test
    fun failedAccelerometerSwitchesTheSensorOff() {
        prefs.sensorEnabled = true
        shadowOf(sensorManager).setForceListenersToFail(true)
        val (_, renderer) = createEngine()
        assertFalse(prefs.sensorEnabled)
        assertFalse(renderer.field<Boolean>("sensorEnabled"))
    }
}
