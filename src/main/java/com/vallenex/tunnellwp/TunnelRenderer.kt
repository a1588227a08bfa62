/*
 * Renders an animated tunnel with Rajawali: a loaded OBJ shape is cloned into a row of sections
 * that scroll along the z axis. All sections share one material, whose plugin receives skew, time
 * and fog values. Work from other threads is queued through postRunnable and drained at the start
 * of a frame once the scene is initialized, so scene edits run on the render thread. setShape
 * parses a model on an IO coroutine and then posts swapShapeModel, while setPattern draws into a
 * shared bitmap and posts a texture replacement. While a model is present, each frame takes skew
 * from either smoothed sensor input or a rotating angle, and wraps section positions so the tunnel
 * loops.
 */
package com.vallenex.tunnellwp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.MotionEvent

import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.preferences.ShapeInfo
import com.vallenex.tunnellwp.utils.Logger

import java.util.concurrent.LinkedBlockingQueue

import javax.microedition.khronos.opengles.GL10

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.rajawali3d.Object3D
import org.rajawali3d.loader.ALoader
import org.rajawali3d.loader.LoaderOBJ
import org.rajawali3d.loader.async.IAsyncLoaderCallback
import org.rajawali3d.materials.Material
import org.rajawali3d.materials.textures.ATexture
import org.rajawali3d.materials.textures.Texture
import org.rajawali3d.math.vector.Vector3
import org.rajawali3d.renderer.AFrameTask
import org.rajawali3d.renderer.Renderer

class TunnelRenderer(private val app: App, private val isWallpaper: Boolean) :
    Renderer(app.applicationContext), IAsyncLoaderCallback {

    /**
     * Tasks offered from any thread; onRender polls them in FIFO order on the render thread,
     * passing this renderer in.
     */
    private val runnables = LinkedBlockingQueue<(TunnelRenderer) -> Unit>()

    internal var currentModel: Object3D? = null
    internal var material: Material? = null
    internal var texture: Texture? = null
    private val bitmapPaint: Paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var tunnelMaterialPlugin: TunnelMaterialPlugin? = null

    /**
     * Holds the last sensor reading, already scaled by a negative factor in setSensorVector.
     */
    internal val sensorVector = Vector3()
    private var skewA = 0.0
    private var time = 0f
    private var tunnelSpeed = 0.0
    private var offset = 0.0

    private var sensorEnabled = false

    internal val sections = ArrayList<Object3D>()

    /**
     * loc is the skew sent to the plugin each frame; the smooth and est vectors keep
     * smoothSensor's state between frames.
     */
    private val loc = Vector3()
    private val est1 = Vector3()
    private val est2 = Vector3()
    private val smooth1 = Vector3()
    private val smooth2 = Vector3()

    /**
     * Square backing image for the texture; setPattern draws into it through canvas.
     */
    internal val bitmap: Bitmap = Bitmap.createBitmap(Prefs.IMAGE_SIZE, Prefs.IMAGE_SIZE, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)

    private var loading = true

    /**
     * True only after swapShapeModel has set a model and added sections; it gates all per-frame
     * animation in onRender.
     */
    internal fun isModelPrepared(): Boolean {
        return currentModel != null && sections.isNotEmpty()
    }

    override fun initScene() {
        loading = true
        currentScene.apply {
            backgroundColor = Color.BLACK
        }

        // One material for every section, so plugin values set once per frame apply to the whole
        // tunnel.
        material = Material().also { m ->
            tunnelMaterialPlugin = TunnelMaterialPlugin().also {
                m.addPlugin(it)
            }
            m.enableLighting(false)
            m.color = Color.WHITE
            m.colorInfluence = 0f
        }

        Logger.d("initializing textures")
        try {
            // REPEAT wrapping lets setRepeat in swapShapeModel tile the pattern; if creation
            // throws, texture stays null and later uses skip it through safe calls.
            texture = Texture("texture", bitmap).apply {
                wrapType = ATexture.WrapType.REPEAT
                filterType = ATexture.FilterType.LINEAR
                isMipmap = true
                material!!.addTexture(this)
            }
        } catch (e: ATexture.TextureException) {
            e.printStackTrace()
        }

        // Camera sits at the origin looking down negative z, with a depth range of 0.01 to 1.0.
        currentCamera.apply {
            nearPlane = 0.01
            farPlane = 1.0
            enableLookAt()
            position = Vector3.ZERO
            setUpAxis(Vector3.Axis.Y)
            setLookAt(0.0, 0.0, -0.5)
        }
    }

    /**
     * Exceptions from the base class are printed and swallowed here and in onResume and onPause.
     */
    override fun onRenderSurfaceSizeChanged(gl: GL10?, width: Int, height: Int) {
        try {
            super.onRenderSurfaceSizeChanged(gl, width, height)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onResume() {
        try {
            super.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    public override fun onPause() {
        try {
            super.onPause()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onOffsetsChanged(
        xOffset: Float, yOffset: Float, xOffsetStep: Float,
        yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int
    ) {
        // Queued as a frame task so the camera changes on the render thread; xOffset 0.5 gives an
        // x position of about 0.004975.
        internalOfferTask(object : AFrameTask() {
            override fun doTask() {
                currentCamera.setPosition((xOffset - 0.0025f).toDouble() * 0.01f, 0.0, 0.0)
                currentCamera.setLookAt(0.0, 0.0, -0.5)
            }
        })
    }

    override fun onRenderSurfaceDestroyed(surface: SurfaceTexture?) {
        // Clearing model and sections makes isModelPrepared false until a new shape is swapped in.
        currentScene.clearChildren()
        currentModel = null
        sections.clear()
        super.onRenderSurfaceDestroyed(surface)
    }

    override fun onRender(ellapsedRealtime: Long, deltaTime: Double) {
        // Until the scene is initialized, queued tasks stay in the queue for a later frame.
        if (mSceneInitialized) {
            while (!runnables.isEmpty()) {
                runnables.poll()?.let {
                    try {
                        it.invoke(this)
                    } catch (e: Exception) {
                        Logger.e("error invoking runnable", e)
                        e.printStackTrace()
                    }
                }
            }
        }

        try {
            if (isModelPrepared()) {

                if (sensorEnabled) {
                    smoothSensor()
                } else {
                    // Without the sensor, the angle grows by 0.4 per unit of deltaTime and wraps
                    // at 2π, so loc walks the unit circle.
                    skewA = (skewA + .4f * deltaTime) % (PI * 2)
                    loc.setAll(cos(skewA), sin(skewA), 0.0)
                }

                tunnelMaterialPlugin!!.setSkew(loc.x.toFloat(), loc.y.toFloat())
                time = (time + deltaTime.toFloat()) % (PI * 2).toFloat()
                tunnelMaterialPlugin!!.setTime(time)

                // offset stays within -1 to 0: -1.02 becomes -0.02, and 0.03 becomes -0.97.
                offset += tunnelSpeed * deltaTime * .1
                if (offset < -1.0) {
                    offset += 1.0
                } else if (offset > 0.0) {
                    offset -= 1.0
                }

                // With N sections, spacing is 1/(N-2); for N=6 it is 0.25, giving limits -1.125
                // and 0.125, so section 5 at offset -0.5 lands at 1.25-0.5-1 = -0.25.
                val patternLength = 1.0 / ((sections.size - 2).toDouble())
                val offsetLimit = patternLength / 2.0
                val offsetStart = -1.0 - offsetLimit
                sections.forEachIndexed { i, section ->
                    var z = i * patternLength + offset
                    z = when {
                        z < offsetStart -> z + 1.0
                        z > offsetLimit -> z - 1.0
                        else -> z
                    }
                    section.z = z + 0.05
                    // Depth scales with patternLength, so sections get shorter as their count
                    // grows.
                    section.setScale(0.01, 0.01, patternLength * 0.01)
                }
            }

            // The scene is still drawn while no model is prepared.
            super.onRender(ellapsedRealtime, deltaTime)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onModelLoadComplete(loader: ALoader) {
    }

    override fun onModelLoadFailed(loader: ALoader) {
    }

    override fun onTouchEvent(event: MotionEvent) {
    }


    fun setSensorVector(x: Double, y: Double, z: Double) {
        // Applied on the render thread; x=1 is stored as about -0.153.
        postRunnable {
            with(sensorVector) {
                setAll(x, y, z)
                multiply(-0.15306123f.toDouble())
            }
        }
    }

    fun setShape(key: Int, scope: CoroutineScope) {
        Logger.d("shape changed: $key")
        // Parsing runs on Dispatchers.IO; the swap is only queued here, so the new model appears
        // on a later frame.
        scope.launch {
            loading = true
            val shape = Prefs.getShape(key)
            val loader = LoaderOBJ(this@TunnelRenderer, shape.resourceId)

            val model = withContext(Dispatchers.IO) {
                loader.parse()
                loader.parsedObject
            }

            this@TunnelRenderer.swapShapeModel(model, shape)
            loading = false
        }
    }

    /**
     * Runs through the queue on the render thread and builds rounded repeatV plus 2 sections, so
     * 3.6 gives 6.
     */
    private fun swapShapeModel(model: Object3D, shapeInfo: ShapeInfo) {
        postRunnable {
            Logger.d("swapping model")
            it.currentModel = model
            it.currentModel!!.apply {
                material = it.material
            }

            it.texture?.setRepeat(shapeInfo.repeatU, 1f)
            val repeatV = shapeInfo.repeatV.roundToInt() + 2

            // Old sections are removed only when both model and sections exist; after surface
            // destruction the list is already empty.
            if (it.isModelPrepared()) {
                for (s in it.sections) {
                    it.currentScene.removeChild(s)
                }
                it.sections.clear()
            }

            for (i in 0 until repeatV) {
                // Each clone is given the shared material explicitly.
                val section = it.currentModel!!.clone(false)
                section.material = it.material
                it.currentScene.addChild(section)
                it.sections.add(section)
            }
        }
    }

    fun setPattern(patternBitmap: Bitmap) {
        Logger.d("pattern bitmap changed")
        // Drawing happens on the caller's thread; CLEAR first keeps transparent parts of the
        // pattern from showing the previous image.
        tunnelMaterialPlugin?.setUseColorTint(false)
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(patternBitmap, null, Rect(0, 0, canvas.width, canvas.height), bitmapPaint)

        // Only the GPU upload is queued, via replaceTexture on the render thread.
        postRunnable {
            Logger.d("setting texture bitmap")
            it.texture?.bitmap = it.bitmap

            Logger.d("replacing textures")
            it.texture?.let { texture1 ->
                it.mTextureManager.replaceTexture(texture1)
            }
        }
    }

    fun setFogColor(color: Int) {
        Logger.d("fog color changed: #${color.toString(16)}")
        // Applied at once, not queued, keeping the scene background and the plugin fog the same
        // color.
        currentScene.backgroundColor = color
        tunnelMaterialPlugin?.setFogColor(color)
    }

    fun setSensorEnabled(sensorEnabled: Boolean) {
        Logger.d("sensorEnabled changed: $sensorEnabled")
        this.sensorEnabled = sensorEnabled
    }

    fun setTunnelSpeed(tunnelSpeed: Double) {
        Logger.d("tunnelSpeed changed: $tunnelSpeed")
        this.tunnelSpeed = tunnelSpeed
    }

    fun setCameraFOV(fov: Float) {
        Logger.d("fov changed: $fov")
        currentCamera.fieldOfView = fov.toDouble()
    }

    // Double exponential smoothing of the sensor vector into loc
    private fun smoothSensor() {
        // Per axis, smooth1 smooths the input and smooth2 smooths smooth1, and loc is their level
        // plus trend; from zero with input 1, smooth1=0.04, smooth2=0.0016, and
        // loc≈0.0784+0.0016=0.08.
        smooth1.x = ALPHA * sensorVector.x + (1.0f - ALPHA) * smooth1.x
        smooth2.x = ALPHA * smooth1.x + (1.0f - ALPHA) * smooth2.x
        est1.x = 2.0 * smooth1.x - smooth2.x
        est2.x = ALPHA / (1.0f - ALPHA) * (smooth1.x - smooth2.x)
        loc.x = est1.x + est2.x

        smooth1.y = ALPHA * sensorVector.y + (1.0f - ALPHA) * smooth1.y
        smooth2.y = ALPHA * smooth1.y + (1.0f - ALPHA) * smooth2.y
        est1.y = 2.0 * smooth1.y - smooth2.y
        est2.y = ALPHA / (1.0f - ALPHA) * (smooth1.y - smooth2.y)
        loc.y = est1.y + est2.y

        smooth1.z = ALPHA * sensorVector.z + (1.0f - ALPHA) * smooth1.z
        smooth2.z = ALPHA * smooth1.z + (1.0f - ALPHA) * smooth2.z
        est1.z = 2.0 * smooth1.z - smooth2.z
        est2.z = ALPHA / (1.0f - ALPHA) * (smooth1.z - smooth2.z)
        loc.z = est1.z + est2.z
    }

    companion object {
        /**
         * Smoothing weight for smoothSensor; a smaller value reacts more slowly.
         */
        private var ALPHA = 0.04f

        /**
         * Linear remap, so map(5, 0, 10, 0, 100) is 50; equal istart and istop divide by zero,
         * giving NaN or infinity.
         */
        fun map(value: Float, istart: Float, istop: Float, ostart: Float, ostop: Float): Float {
            return ostart + (ostop - ostart) * ((value - istart) / (istop - istart))
        }
    }

    fun postRunnable(runnable: (TunnelRenderer) -> Unit) {
        // The queue is unbounded, so offer never blocks the calling thread.
        runnables.offer(runnable)
    }
}
