/*
 * Holds a copy of a layer's translation, scale and rotation. A transform can be captured before
 * and after an edit and later written back.
 */
package com.vallenex.tunnellwp.editor.actions

import android.graphics.PointF

import com.vallenex.tunnellwp.editor.layers.Layer

class Transform {
    private val translation = PointF(0f, 0f)
    private val scale = PointF(1f, 1f)
    private var rotation = 0f

    fun setFromLayer(layer: Layer) {
        // PointF.set copies the coordinates, so later changes to the layer's points do not alter
        // this snapshot.
        translation.set(layer.layerData.translation)
        scale.set(layer.layerData.scale)
        rotation = layer.layerData.rotation
    }

    fun applyToLayer(layer: Layer) {
        layer.layerData.translation.set(translation)
        layer.layerData.scale.set(scale)
        layer.layerData.rotation = rotation
        // Called after all three fields are overwritten, so the layer works from the restored
        // values.
        layer.updateTransform()
    }

    override fun toString(): String {
        return "Transform[translation = $translation, scale = $scale, rotation = $rotation}"
    }
}
