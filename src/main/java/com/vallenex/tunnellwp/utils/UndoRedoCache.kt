/*
 * Keeps a history in two stacks: save pushes onto the undo stack and clears redo, undo moves the
 * top entry to redo and returns it, and redo moves it back; both return null when their stack is
 * empty.
 */
package com.vallenex.tunnellwp.utils

import java.util.Stack

class UndoRedoCache<T : Any> {
    private val undoStack = Stack<T>()
    private val redoStack = Stack<T>()

    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    fun save(t: T) {
        undoStack.push(t)
        redoStack.clear()
    }

    fun undo(): T? {
        if (undoStack.isEmpty()) {
            return null
        }
        val data = undoStack.pop()
        redoStack.push(data)
        return data
    }

    fun redo(): T? {
        if (redoStack.isEmpty()) {
            return null
        }

        val data = redoStack.pop()
        undoStack.push(data)
        return data
    }
}
