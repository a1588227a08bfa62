package com.vallenex.tunnellwp

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private fun label(activity: SettingsActivity, row: Int) =
        activity.findViewById<View>(row).findViewById<TextView>(R.id.textViewSetting).text.toString()

    @Test
    fun launchShowsTheFourSettingRows() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleMain()
        assertEquals("Tunnel settings", activity.title)
        assertEquals("Pattern", label(activity, R.id.settingImage))
        assertEquals("Shape", label(activity, R.id.settingShape))
        assertEquals("Fog colour", label(activity, R.id.settingColor1))
        assertEquals("Other settings", label(activity, R.id.settingOther))
    }
}
