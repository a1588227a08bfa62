/*
 * Records a move of one layer between two indices in the view model's layer list.
 */
package com.vallenex.tunnellwp.editor.actions

import com.vallenex.tunnellwp.editor.EditorViewModel

class ReorderAction(
    private val oldPosition: Int,
    private val newPosition: Int,
    private val viewModel: EditorViewModel
) : Action {

    override fun doAction() {
        viewModel.moveLayer(oldPosition, newPosition, false)
    }

    /**
     * Undo swaps the two indices to reverse the move, so a move from 0 to 2 is undone by moving
     * from 2 back to 0.
     */
    override fun undoAction() {
        viewModel.moveLayer(newPosition, oldPosition, false)
    }

    override fun toString(): String {
        return "ReorderAction[oldPosition = $oldPosition, newPosition = $newPosition]"
    }
}
