/*
 * Counts how many items of itemWidth plus one pixel fit across the screen width.
 */
package com.vallenex.tunnellwp.utils

import android.content.res.Resources
import kotlin.math.floor

object GridLayoutHelper {
    fun getColumnCount(resources: Resources, itemWidth: Int): Int {
        return floor(resources.displayMetrics.widthPixels / (itemWidth + 1f)).toInt()
    }
}
