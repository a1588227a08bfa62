/*
 * Holds a layer's image Uri, its transform (translation, rotation, scale, mirror) and its colour.
 * The copy constructor makes new PointF instances, so an edited copy leaves the source unchanged.
 */
package net.teltanex.facepaint.layers

import android.graphics.Color
import android.graphics.PointF

data class LayerData(
        var uri: String? = null,
        val translation: PointF = PointF(0f, 0f),
        var rotation: Float = 0f,
        val scale: PointF = PointF(1f, 1f),
        var color: Int = Color.WHITE,
        var mirror: Boolean = false) {
    /**
     * Declared outside the primary constructor, so it is left out of equals, hashCode and copy. It
     * is reassigned from the clock on every construction, copies included.
     */
    var id = System.currentTimeMillis()

    constructor(other: LayerData) : this(other.uri, PointF().apply { set(other.translation) }, other.rotation, PointF().apply { set(other.scale) }, other.color, other.mirror)
}
