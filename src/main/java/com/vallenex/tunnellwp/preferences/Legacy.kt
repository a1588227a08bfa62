/*
 * Reads settings from an older JSON file and holds a fixed table of built-in pattern images keyed
 * by integer ids. loadCurrentFile reads the file name from the default SharedPreferences and
 * passes it to openFromFile. openFromFile parses one JSON object into LegacyPrefs, and fields
 * missing from the file keep their defaults. A missing file or any failure while opening or
 * parsing gives null rather than partial settings. PATTERNS is filled once, when the object is
 * first used.
 */
package com.vallenex.tunnellwp.preferences

import android.content.Context
import android.preference.PreferenceManager
import android.util.JsonReader
import android.util.SparseArray
import com.vallenex.tunnellwp.io.assets.Assets
import com.vallenex.tunnellwp.utils.Logger
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object Legacy {

    /**
     * SharedPreferences key whose value is the name of the JSON file in the files directory.
     */
    private const val FILENAME_KEY = "currentFilename"
    /**
     * JSON field names; openFromFile reads those it matches in its `when` and skips the rest.
     */
    private const val PATTERN_PREF_KEY = "patternKey"
    private const val FOV_PREF_KEY = "fieldOfView"
    private const val SHAPE_PREF_KEY = "model3d"
    private const val SENSOR_PREF_KEY = "sensorEnabled"
    private const val TUNNEL_SPEED_PREF_KEY = "tunnelSpeed"
    private const val WAVY_PREF_KEY = "wavyShader"
    private const val COLOR1_PREF_KEY = "color1"
    private const val COLOR2_PREF_KEY = "color2"
    private const val BUMP_MAP_PREF_KEY = "bumpMap"
    private const val FOG_COLOR_KEY = "fogColor"
    const val FILENAME_TEXTURE = "texture_image.png"
    const val DIRECTORY_HD_PATTERNS = "HD Patterns"
    const val DIRECTORY_TINT_PATTERNS = "Patterns"
    /**
     * Directory name wrapped in slashes, as "/HD Patterns/".
     */
    private const val patternPath = "/$DIRECTORY_HD_PATTERNS/"
    private const val patternPathBW = "/$DIRECTORY_TINT_PATTERNS/"

    /**
     * Keys are the pattern ids stored in patternKey. They are not contiguous (99 and 111 are
     * missing), and a lookup of an absent key returns null.
     */
    val PATTERNS = SparseArray<ImageInfo>()

    init {
        PATTERNS.put(92, ImageInfo(Assets.buildAssetUri("hd_patterns/hd_fractal_1.jpg"),
                false))
        PATTERNS.put(93, ImageInfo(Assets.buildAssetUri("hd_patterns/hd_bubbles.jpg"),
                false))
        PATTERNS.put(94, ImageInfo(Assets.buildAssetUri("hd_patterns/hd_plasma_blue.jpg"),
                false))
        PATTERNS.put(95, ImageInfo(Assets.buildAssetUri("hd_patterns/hd_pink_colorful.jpg"),
                false))
        PATTERNS.put(96, ImageInfo(Assets.buildAssetUri("hd_patterns/hd_flower_fabric.jpg"),
                false))
        PATTERNS.put(97, ImageInfo(Assets.buildAssetUri("hd_patterns/hd_weave_brown.jpg"),
                false))
        PATTERNS.put(98, ImageInfo(Assets.buildAssetUri("hd_patterns/hd_hex_3d.jpg"), false))
        PATTERNS.put(100, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c16.jpg"), false))
        PATTERNS.put(101, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c1.jpg"), false))
        PATTERNS.put(102, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c13.jpg"), false))
        PATTERNS.put(103, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c2.jpg"), false))
        PATTERNS.put(104, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c3.jpg"), false))
        PATTERNS.put(105, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c4.jpg"), false))
        PATTERNS.put(106, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c5.jpg"), false))
        PATTERNS.put(107, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c6.jpg"), false))
        PATTERNS.put(108, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c7.jpg"), false))
        PATTERNS.put(109, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c8.jpg"), false))
        PATTERNS.put(110, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c9.jpg"), false))
        PATTERNS.put(112, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c10.jpg"), false))
        PATTERNS.put(113, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c11.jpg"), false))
        PATTERNS.put(114, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c12.jpg"), false))
        PATTERNS.put(115, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c14.jpg"), false))
        PATTERNS.put(116, ImageInfo(Assets.buildAssetUri("hd_patterns/tiled_c15.jpg"), false))
        PATTERNS.put(117, ImageInfo(Assets.buildAssetUri("hd_patterns/green.jpg"), false))
        PATTERNS.put(118, ImageInfo(Assets.buildAssetUri("hd_patterns/pattern_colorful.jpg"), false))
        PATTERNS.put(119, ImageInfo(Assets.buildAssetUri("hd_patterns/pattern_blue_purp.jpg"), false))
        PATTERNS.put(120, ImageInfo(Assets.buildAssetUri("hd_patterns/stars_blue_purp.jpg"), false))

        // Copies each key into its entry's id so an ImageInfo carries the same number it is stored
        // under.
        for (index in 0 until PATTERNS.size()) {
            val key = PATTERNS.keyAt(index)
            PATTERNS[key].id = key.toLong()
        }
    }

    /**
     * -1 means no pattern and gives null, as does any key not in the table.
     */
    fun getPattern(key: Int): ImageInfo? {
        return if (key == -1) null else PATTERNS[key]
    }

    @Throws(IOException::class)
    private fun openFromFile(c: Context, filename: String): LegacyPrefs? {
        // Made before parsing so that fields absent from the file keep LegacyPrefs defaults.
        val prefs = LegacyPrefs()
        val jr: JsonReader
        try {
            val file = File(c.filesDir, filename)
            // A missing file is a normal case: it is logged and gives null.
            if (!file.exists()) {
                Logger.d("old preferences file doesn't exist")
                return null
            }
            jr = JsonReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        try {
            // The top level must be an object; anything else throws, is caught below, and gives
            // null.
            jr.beginObject()
            while (jr.hasNext()) {
                // Unknown names go through skipValue, which keeps the reader on the next name;
                // without it nextName would fail.
                when (jr.nextName()) {
                    COLOR1_PREF_KEY -> prefs.color1 = jr.nextInt()
                    PATTERN_PREF_KEY -> prefs.patternKey = jr.nextInt()
                    FOV_PREF_KEY -> prefs.fov = jr.nextInt().toFloat()
                    // Speed is read with nextString, which takes a JSON string or a number; text
                    // that is not a number throws and the whole load gives null.
                    TUNNEL_SPEED_PREF_KEY -> prefs.tunnelSpeed = jr.nextString().toFloat()
                    SHAPE_PREF_KEY -> prefs.shapePos = jr.nextInt()
                    SENSOR_PREF_KEY -> prefs.sensorEnabled = jr.nextBoolean()
                    else -> jr.skipValue()
                }
            }
            jr.endObject()

        } catch (e: Exception) {
            // Any parse error drops the settings read so far.
            e.printStackTrace()
            return null
        } finally {
            // Runs on both the success and the failure path and closes the underlying file stream.
            jr.close()
        }

        return prefs
    }

    /**
     * Uses the file name "untitled1" when none is stored; the default is non-null, so `!!` cannot
     * fail here.
     */
    @Throws(IOException::class)
    fun loadCurrentFile(c: Context): LegacyPrefs? {
        val filename = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(FILENAME_KEY, "untitled1")!!
        return openFromFile(c, filename)
    }

    /**
     * Splits an ARGB int into [r, g, b, a] from 0 to 1; 0x80FF0000 gives [1, 0, 0, ≈0.502], and -1
     * gives [1, 1, 1, 1].
     */
    fun colorToRGBAfloat(c: Int): FloatArray {
        return floatArrayOf(((c shr 16) and 0xff) / 255f, ((c shr 8) and 0xff) / 255f, ((c) and 0xff) / 255f, ((c shr 24) and 0xff) / 255f)
    }

    /**
     * The defaults below are what remains for any key the file lacks.
     */
    class LegacyPrefs {
        var shapePos: Int = 0
        /**
         * 92 is the first key in PATTERNS.
         */
        var patternKey: Int = 92
        /**
         * -1 is 0xFFFFFFFF, opaque white once passed through colorToRGBAfloat.
         */
        var color1: Int = -1
        var sensorEnabled: Boolean = false
        var tunnelSpeed: Float = 0.5f
        var fov: Float = 35f

        override fun toString(): String {
            return "prefs[patternKey = " + patternKey + ", shapePos = " + shapePos +
                    ", color1 = " + color1 + ", sensorEnabled = " + sensorEnabled +
                    ", tunnelSpeed = " + tunnelSpeed + ", fov = " + fov +
                    "]"
        }
    }

}
