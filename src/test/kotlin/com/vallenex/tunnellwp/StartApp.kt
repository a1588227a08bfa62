package com.vallenex.tunnellwp

import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric: App is created, SettingsActivity is launched, and what
 * the screen shows is printed. Not part of the test run; start it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idleMain()
        println("== ${activity.title} ==")
        for (row in listOf(R.id.settingImage, R.id.settingShape, R.id.settingColor1, R.id.settingOther)) {
            println("  " + activity.findViewById<View>(row).findViewById<TextView>(R.id.textViewSetting).text)
        }
    }
}
