/*
 * Checks reading of the older settings format. The default shared preferences name a file in
 * filesDir, and Legacy.loadCurrentFile parses that file's JSON into a prefs object. It returns
 * null when the file is absent or a value cannot be parsed. The tests also cover the lookup of old
 * pattern numbers and the ARGB-to-float conversion.
 */
package com.vallenex.tunnellwp

import android.preference.PreferenceManager
import com.vallenex.tunnellwp.preferences.Legacy
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LegacyTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun oldPreferencesFileIsRead() {
        // commit() writes synchronously, so the name is stored before the loader reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currentFilename", "saved1").commit()
        assertNull("no file yet", Legacy.loadCurrentFile(app))
        // wavyShader and bumpMap are extra keys that do not stop the load. The speed arrives as a
        // string and is parsed to a float.
        File(app.filesDir, "saved1").writeText(
            """{"patternKey":95,"fieldOfView":40,"model3d":3,"sensorEnabled":true,"tunnelSpeed":"1.25",
               "color1":-65536,"wavyShader":true,"bumpMap":{"a":1}}""")
        val prefs = Legacy.loadCurrentFile(app)!!
        assertEquals(95, prefs.patternKey)
        assertEquals(40f, prefs.fov)
        assertEquals(3, prefs.shapePos)
        assertEquals(true, prefs.sensorEnabled)
        assertEquals(1.25f, prefs.tunnelSpeed)
        assertEquals(-65536, prefs.color1)

        // a speed that is no number spoils the whole file
        File(app.filesDir, "saved1").writeText("""{"tunnelSpeed":"fast"}""")
        assertNull(Legacy.loadCurrentFile(app))
    }

    @Test
    fun patternsAndColoursOfOldFiles() {
        assertNull(Legacy.getPattern(-1))
        assertNull(Legacy.getPattern(99))
        val pattern = Legacy.getPattern(92)!!
        assertEquals(92L, pattern.id)
        assertEquals("file:///android_asset/hd_patterns/hd_fractal_1.jpg", pattern.uri.toString())
        // 0x80FF0000 traced: alpha 0x80 = 128 and red 255 give the RGBA floats 1, 0, 0 and
        // 128/255, compared within 1e-6.
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 128 / 255f), Legacy.colorToRGBAfloat(0x80FF0000.toInt()), 1e-6f)
    }
}
