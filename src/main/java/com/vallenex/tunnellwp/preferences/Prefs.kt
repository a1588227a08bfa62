/*
 * Bundles the wallpaper settings into a mutable value holder whose constructor defaults come from
 * the companion constants. PreferenceRepository falls back to these same constants for shape, fog
 * color, sensor, speed and FOV. The companion also fixes the FOV bounds, the top tunnel speed, the
 * default pattern asset and the ordered list of selectable shapes. shapePos is resolved through
 * getShape.
 */
package com.vallenex.tunnellwp.preferences

import android.graphics.Color
import android.net.Uri

import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.io.assets.Assets

class Prefs (
    var patternUri: Uri? = null,
    var shapePos: Int = DEFAULT_SHAPE_INDEX,
    var fogColor: Int = DEFAULT_FOG_COLOR,
    var sensorEnabled: Boolean = DEFAULT_SENSOR_ENABLED,
    var tunnelSpeed: Float = DEFAULT_TUNNEL_SPEED,
    var fov: Float = DEFAULT_FOV
){

    override fun toString(): String {
        return "prefs[patternUri = $patternUri, shapePos = $shapePos, fogColor = $fogColor, sensorEnabled = $sensorEnabled, tunnelSpeed = $tunnelSpeed, fov = $fov]"
    }

    companion object{
        const val FILENAME_TEXTURE = "texture_image.png"
        const val IMAGE_SIZE = 1024
        const val DEFAULT_FOG_COLOR = Color.BLACK
        const val DEFAULT_SENSOR_ENABLED = false
        const val DEFAULT_TUNNEL_SPEED = .5f
        const val DEFAULT_FOV = 35f
        const val MIN_FOV = 15f
        const val MAX_FOV = 55f
        /**
         * Span of allowed FOV values, computed at compile time: 55 - 15 = 40.
         */
        const val FOV_RANGE = MAX_FOV - MIN_FOV
        const val MAX_TUNNEL_SPEED = 2f
        const val DEFAULT_SHAPE_INDEX = 0
        /**
         * Built at class load by Assets, so it cannot be const. PreferenceRepository also uses it
         * as the fallback pattern.
         */
        val PREF_PATTERN_DEFAULT_VAL = Assets.buildAssetUri("hd_patterns/wood_spiral.jpg")
        val DEFAULT_PROJECT_FILENAME = "patternProject.sp"

        /**
         * List position is the shape index stored as shapePos: 0 is the round tunnel, which is
         * also DEFAULT_SHAPE_INDEX, and 4 is the heart.
         */
        val SHAPES = listOf(
            ShapeInfo(R.raw.round_tunnel_obj, R.drawable.round_tunnel_img, 2f, 6f),
            ShapeInfo(R.raw.square_tunnel_obj, R.drawable.square_img, 2f, 6f),
            ShapeInfo(R.raw.star_12_tunnel_obj, R.drawable.star_12_img, 3f, 6f),
            ShapeInfo(R.raw.hex_tunnel_obj, R.drawable.hex_img, 3f, 6f),
            ShapeInfo(R.raw.heart_tunnel_obj, R.drawable.heart_img, 2f, 6f)
        )

         /**
          * Indexes SHAPES directly, so which must lie in 0 until 5. Any other value throws
          * IndexOutOfBoundsException instead of falling back to the default shape.
          */
         fun getShape(which: Int): ShapeInfo{
            return SHAPES[which]
        }
    }
}
