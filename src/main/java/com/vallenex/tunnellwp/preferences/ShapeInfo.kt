/*
 * Describes one tunnel shape: raw model and drawable resource ids plus U and V repeat values.
 */
package com.vallenex.tunnellwp.preferences

class ShapeInfo @JvmOverloads constructor(
    var resourceId: Int = -1,
    var drawableResId: Int = -1,
    var repeatU: Float = 1f,
    var repeatV: Float = 1f,
    internal var locked: Boolean = false
)
