/*
 * Adds a layer through the view model and selects it, and undoing deletes that same layer.
 */
package com.vallenex.tunnellwp.editor.actions

import com.vallenex.tunnellwp.editor.EditorViewModel
import com.vallenex.tunnellwp.editor.layers.Layer

class AddAction(
    private val layer: Layer,
    private val viewModel: EditorViewModel,
    private val position: Int = -1
) : Action {

    override fun doAction() {
        // a position of -1 appends the layer
        if (position == -1) viewModel.addLayer(layer, false)
        else viewModel.addLayer(position, layer, false)
        viewModel.setSelectedLayer(layer)
    }

    /**
     * Undo removes the layer by reference, not by position, so it still works if the layer has
     * moved since it was added.
     */
    override fun undoAction() {
        viewModel.deleteLayer(layer, false)
    }

    override fun toString(): String {
        return "AddAction[layer.assetUri = ${layer.layerData.uri}, position = $position]"
    }
}
