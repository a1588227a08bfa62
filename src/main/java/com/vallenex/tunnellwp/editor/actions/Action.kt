/*
 * Defines a reversible editor change: doAction applies it, and undoAction reverts it.
 */
package com.vallenex.tunnellwp.editor.actions

interface Action {

    fun doAction()

    fun undoAction()
}
