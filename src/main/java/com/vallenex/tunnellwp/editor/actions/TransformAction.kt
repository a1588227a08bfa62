/*
 * Writes one of two captured Transform snapshots onto a layer: the end one on do and the start one
 * on undo.
 */
package com.vallenex.tunnellwp.editor.actions

import com.vallenex.tunnellwp.editor.layers.Layer

/**
 * Both snapshots are kept by reference and reapplied on every do and undo, so they must not change
 * after the action is built.
 */
class TransformAction(
    private val layer: Layer,
    private val startTransform: Transform,
    private val endTransform: Transform
) : Action {

    override fun doAction() {
        endTransform.applyToLayer(layer)
    }

    override fun undoAction() {
        startTransform.applyToLayer(layer)
    }

    override fun toString(): String {
        return "TransformAction[startTransform = $startTransform, endTransform = $endTransform]"
    }
}
