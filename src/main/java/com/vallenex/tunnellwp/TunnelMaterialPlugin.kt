/*
 * Supplies a Rajawali material plugin that bends a tunnel mesh sideways with depth, fades it into
 * a fog color, and can recolor it between two tints. The public setters only store values in the
 * outer fields. The two inner shader fragments register their uniforms and a shared fog varying
 * when they are built. In setLocations they look up uniform locations into the outer handle
 * fields, and in applyParams they upload the stored values. So setLocations must run on the linked
 * program before applyParams, and setter changes reach the GPU only on the next applyParams call.
 */
package com.vallenex.tunnellwp

import android.opengl.GLES20
import org.rajawali3d.materials.Material.PluginInsertLocation
import org.rajawali3d.materials.plugins.IMaterialPlugin
import org.rajawali3d.materials.shaders.AShader
import org.rajawali3d.materials.shaders.AShaderBase
import org.rajawali3d.materials.shaders.IShaderFragment
import org.rajawali3d.math.vector.Vector2

class TunnelMaterialPlugin : IMaterialPlugin {
    private var useColorTint: Boolean = false
    private var useWavyShader: Boolean = false
    /**
     * Per-axis bend strength read by the vertex stage; zero leaves vertices in place.
     */
    private val skew = Vector2(0.0, 0.0)
    private val repeat = Vector2(1.0, 1.0)
    private val offset = Vector2(0.0, 0.0)
    private var time = 0f
    /**
     * RGB in 0..1 filled by setTintColor; bright texels move toward this color when tinting is on.
     */
    private val tint = FloatArray(3)
    /**
     * Tint that dark texels move toward.
     */
    private val tint2 = FloatArray(3)
    private val fogColor = FloatArray(3)

    /**
     * Uniform locations written by the inner shaders' setLocations and read by their applyParams.
     */
    private var mTintHandle: Int = 0
    private var mTint2Handle: Int = 0
    private var mFogColorHandle: Int = 0
    private var mUseColorHandle: Int = 0
    private var mTimeHandle: Int = 0
    private var mSkewHandle: Int = 0
    private var mWavyHandle: Int = 0
    private var mOffsetHandle: Int = 0
    private var mRepeatHandle: Int = 0

    override fun getInsertLocation(): PluginInsertLocation {
        return PluginInsertLocation.PRE_LIGHTING
    }

    override fun getVertexShaderFragment(): IShaderFragment? {
        // Each call builds a new fragment whose constructor registers its uniforms.
        return TunnelVertexShader()
    }

    override fun getFragmentShaderFragment(): IShaderFragment? {
        return TunnelFragmentShader()
    }

    fun setSkew(x: Float, y: Float) {
        skew.setAll(x.toDouble(), y.toDouble())
    }

    fun setRepeat(x: Float, y: Float) {
        repeat.setAll(x.toDouble(), y.toDouble())
    }

    fun setTime(time: Float) {
        this.time = time
    }

    fun setTintColor(c: Int) {
        // Unpacks an int as 0xRRGGBB and ignores any alpha byte: 0xFF8040 gives 1.0, about 0.502
        // and about 0.251.
        tint[0] = ((c shr 16) and 0xff) / 255f
        tint[1] = ((c shr 8) and 0xff) / 255f
        tint[2] = (c and 0xff) / 255f
    }

    fun setTintColor2(c: Int) {
        tint2[0] = ((c shr 16) and 0xff) / 255f
        tint2[1] = ((c shr 8) and 0xff) / 255f
        tint2[2] = (c and 0xff) / 255f
    }

    fun setFogColor(c: Int) {
        fogColor[0] = ((c shr 16) and 0xff) / 255f
        fogColor[1] = ((c shr 8) and 0xff) / 255f
        fogColor[2] = (c and 0xff) / 255f
    }

    fun setWavyEffectEnabled(enabled: Boolean) {
        useWavyShader = enabled
    }

    fun setUseColorTint(useColorTint: Boolean) {
        this.useColorTint = useColorTint
    }

    fun setOffset(x: Float, y: Float) {
        offset.setAll(x.toDouble(), y.toDouble())
    }

    override fun bindTextures(nextIndex: Int) {

    }

    override fun unbindTextures() {

    }

    private inner class TunnelVertexShader :
        AShader(ShaderType.VERTEX_SHADER_FRAGMENT), IShaderFragment {

        private lateinit var uTime: RFloat
        private lateinit var uWavy: RFloat
        private lateinit var uSkew: RVec2
        private lateinit var uOffset: RVec2
        private lateinit var uRepeat: RVec2
        private lateinit var vFogDensity: RFloat

        /**
         * Uniforms and the varying are registered at construction, before main() refers to them.
         */
        init {
            initialize()
        }

        override fun initialize() {
            super.initialize()
            uTime = addUniform(U_TIME, DataType.FLOAT) as RFloat
            uWavy = addUniform(U_WAVY, DataType.FLOAT) as RFloat
            uOffset = addUniform(U_OFFSET, DataType.VEC2) as RVec2
            uRepeat = addUniform(U_REPEAT, DataType.VEC2) as RVec2
            uSkew = addUniform(U_SKEW, DataType.VEC2) as RVec2
            vFogDensity = addVarying(V_FOG_DENSITY, DataType.FLOAT) as RFloat
        }

        override fun main() {
            val vertexPos = getGlobal(DefaultShaderVar.G_POSITION) as RVec4
            val vertexWPos = RVec4("pos")
            // World-space position; only its z drives the bend and fog below.
            vertexWPos.assign(getGlobal(DefaultShaderVar.U_MODEL_MATRIX).multiply(vertexPos))
            // Bend the tunnel by shifting vertices in proportion to their squared depth
            vertexPos.x().assignAdd(vertexWPos.z()
                .multiply(vertexWPos.z())
                .multiply(uSkew.x())
                .multiply(25f))
            // Same offset on y from skew.y: z = -2 and skew.y = 0.01 add 4 × 0.01 × 25 = 1.0.
            // Because z is squared, near vertices barely move, distant ones curve strongly, and
            // the sign of z does not matter.
            vertexPos.y().assignAdd(vertexWPos.z()
                .multiply(vertexWPos.z())
                .multiply(uSkew.y())
                .multiply(25f))

            // Linear fog ramp over world depth: z = -0.3 gives 0, z = -0.96 gives 1, and z = -0.63
            // gives (0.63 - 0.3) / 0.66 = 0.5.
            vFogDensity.assign(
                enclose(vertexWPos.z().multiply(-1f).subtract(0.3f)).divide(0.96f - 0.3f)
            )
            // Clamping keeps points nearer than 0.3 unfogged and points beyond 0.96 fully fogged
            // instead of extrapolating.
            vFogDensity.assign(clamp(vFogDensity, 0f, 1f))
        }

        /**
         * Receives the linked program and stores the locations in the outer fields for
         * applyParams.
         */
        override fun setLocations(programHandle: Int) {
            mTimeHandle = GLES20.glGetUniformLocation(programHandle, U_TIME)
            mSkewHandle = GLES20.glGetUniformLocation(programHandle, U_SKEW)
            mWavyHandle = GLES20.glGetUniformLocation(programHandle, U_WAVY)
            mOffsetHandle = GLES20.glGetUniformLocation(programHandle, U_OFFSET)
            mRepeatHandle = GLES20.glGetUniformLocation(programHandle, U_REPEAT)
        }

        override fun applyParams() {
            super.applyParams()

            GLES20.glUniform1f(mTimeHandle, time)
            GLES20.glUniform2f(mSkewHandle, skew.x.toFloat(), skew.y.toFloat())
            GLES20.glUniform2f(mRepeatHandle, repeat.x.toFloat(), repeat.y.toFloat())
            GLES20.glUniform2f(mOffsetHandle, offset.x.toFloat(), offset.y.toFloat())
            // The flag is sent as 0 or 1 so the shader can use it as a float weight.
            GLES20.glUniform1f(mWavyHandle, if (useWavyShader) 1f else 0f)
        }

        override fun getInsertLocation(): PluginInsertLocation {
            return PluginInsertLocation.IGNORE
        }

        override fun bindTextures(nextIndex: Int) {

        }

        override fun getShaderId(): String {
            return "TUNNEL_VERTEX_SHADER"
        }

        override fun unbindTextures() {

        }
    }

    private inner class TunnelFragmentShader :
        AShader(ShaderType.FRAGMENT_SHADER_FRAGMENT), IShaderFragment {
        private lateinit var uTint: RVec3
        private lateinit var uTint2: RVec3
        private lateinit var uFogColor: RVec3
        private lateinit var uUseColor: RFloat
        /**
         * Same name as the vertex varying, so this receives the interpolated fog amount.
         */
        private lateinit var vFogDensity: RFloat

        init {
            initialize()
        }

        override fun initialize() {
            super.initialize()
            uTint = addUniform(U_TINT, DataType.VEC3) as RVec3
            uTint2 = addUniform(U_TINT_2, DataType.VEC3) as RVec3
            uFogColor = addUniform(U_FOG_COLOR, DataType.VEC3) as RVec3
            uUseColor = addUniform(U_USE_COLOR, DataType.FLOAT) as RFloat
            vFogDensity = addVarying(V_FOG_DENSITY, DataType.FLOAT) as RFloat
        }

        override fun main() {
            val mainColor = getGlobal(DefaultShaderVar.G_COLOR) as RVec4

            val fTint = RFloat("tint_factor")

            val lumen = RVec3("lumen")
            lumen.assign(0.3333f, 0.3333f, 0.3333f)

            // Brightness as the plain average of r, g and b: (0.9, 0.6, 0.3) gives about 0.6.
            fTint.assign(dot(mainColor.rgb(), lumen))

            val textCoord = getGlobal(DefaultShaderVar.G_TEXTURE_COORD) as RVec2

            // The inner mix ramps from tint2 at black to tint at white by that brightness. The
            // outer mix with u_useColor of 0 or 1 then keeps either the original or the tinted
            // color.
            mainColor.rgb()
                .assign(mix(mainColor.rgb(), mix(uTint2, uTint, fTint), uUseColor))
            // Fog is applied after tinting, so distant texels fade to the fog color whether or not
            // tinting is on.
            mainColor.rgb().assign(mix(mainColor.rgb(), uFogColor, vFogDensity))
            // Forces opaque output whatever alpha the texture had.
            mainColor.a().assign(1f)
        }

        override fun setLocations(programHandle: Int) {
            mTintHandle = GLES20.glGetUniformLocation(programHandle, U_TINT)
            mTint2Handle = GLES20.glGetUniformLocation(programHandle, U_TINT_2)
            mFogColorHandle = GLES20.glGetUniformLocation(programHandle, U_FOG_COLOR)
            mUseColorHandle = GLES20.glGetUniformLocation(programHandle, U_USE_COLOR)
            mTimeHandle = GLES20.glGetUniformLocation(programHandle, U_TIME)
        }

        /**
         * Reads the outer fields at draw time, so the latest setter values are the ones uploaded.
         */
        override fun applyParams() {
            super.applyParams()

            GLES20.glUniform3f(mTintHandle, tint[0], tint[1], tint[2])
            GLES20.glUniform3f(mTint2Handle, tint2[0], tint2[1], tint2[2])
            GLES20.glUniform3f(mFogColorHandle, fogColor[0], fogColor[1], fogColor[2])
            // A false flag sends 0, which makes the tint mix return the untinted color.
            GLES20.glUniform1f(mUseColorHandle, if (useColorTint) 1f else 0f)
            GLES20.glUniform1f(mTimeHandle, time)
        }

        override fun getInsertLocation(): PluginInsertLocation {
            return PluginInsertLocation.IGNORE
        }

        override fun bindTextures(nextIndex: Int) {

        }

        override fun getShaderId(): String {
            return "TUNNEL_FRAGMENT_SHADER"
        }

        override fun unbindTextures() {

        }
    }

    /**
     * These names must match between addUniform/addVarying and glGetUniformLocation, or the
     * looked-up handles will not point at the shader's uniforms.
     */
    companion object {
        val PI: Float = kotlin.math.PI.toFloat()
        val TWO_PI: Float = 2 * PI
        private val U_SKEW = "u_Skew"
        private val U_WAVY = "u_Wavy"
        private val U_TIME = "u_Time"
        private val U_TINT = "u_Tint1"
        private val U_TINT_2 = "u_Tint2"
        private val U_FOG_COLOR = "u_Fog"
        private val U_USE_COLOR = "u_useColor"
        private val U_OFFSET = "u_Offset_Tex"
        private val U_REPEAT = "u_Repeat_Tex"
        private val V_FOG_DENSITY = "vFogDensity"
    }
}
