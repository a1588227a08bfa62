/*
 * Mirrors AddAction: doing deletes the layer, and undoing reinserts it at the recorded position,
 * or appends it when that is -1, then selects it.
 */
package com.vallenex.tunnellwp.editor.actions

import com.vallenex.tunnellwp.editor.EditorViewModel
import com.vallenex.tunnellwp.editor.layers.Layer

/**
 * Undo reinserts the layer at this index, so it has to hold the layer's index from before the
 * delete for the order to come back.
 */
class DeleteAction(private val layer: Layer, private val viewModel: EditorViewModel, private val position: Int = -1) :
    Action {
    override fun doAction() {
        viewModel.deleteLayer(layer, false)
    }

    override fun undoAction() {
        // a position of -1 appends the layer
        if (position == -1) viewModel.addLayer(layer, false)
        else viewModel.addLayer(position, layer, false)
        viewModel.setSelectedLayer(layer)
    }

    override fun toString(): String {
        return "DeleteAction[layer.assetUri = ${layer.layerData.uri}, position = $position]"
    }
}
