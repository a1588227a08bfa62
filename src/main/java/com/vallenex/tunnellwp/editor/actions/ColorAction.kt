/*
 * Records a layer color change as two colors: doing sets the end color, and undoing restores the
 * start color.
 */
package com.vallenex.tunnellwp.editor.actions

import com.vallenex.tunnellwp.editor.layers.Layer

class ColorAction(
    private val layer: Layer,
    private val startColor: Int,
    private val endColor: Int
) : Action {
    override fun doAction() {
        layer.color = endColor
    }

    override fun undoAction() {
        layer.color = startColor
    }

    override fun toString(): String {
        // The hex strings have no padding, so a color with a small alpha value prints with fewer
        // than eight digits.
        return "ColorAction[startColor = #${Integer.toHexString(startColor)}, endColor = #${Integer.toHexString(
            endColor
        )}]"
    }
}
