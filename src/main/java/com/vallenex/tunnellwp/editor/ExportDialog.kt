/*
 * Asks the user for an export name in an alert dialog and passes it to a host listener when OK is
 * pressed. If the input is blank, a generated filename without its ".sp" suffix is used instead.
 * onAttach takes the listener from the activity or the parent fragment and throws if neither
 * implements it. onDetach clears the listener.
 */
package com.vallenex.tunnellwp.editor

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.io.FilenameGenerator
import com.google.android.material.textfield.TextInputEditText

class ExportDialog : DialogFragment() {

    interface OnExportClickedListener {
        fun onExportClicked(text: String)
    }

    private var listener: OnExportClickedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activityContext = requireActivity()
        // Inflated without a parent because AlertDialog hosts the view.
        val view = LayoutInflater.from(activityContext).inflate(R.layout.dialog_export, null)
        return AlertDialog.Builder(activityContext).setView(view).setTitle(R.string.export)
            .setPositiveButton(android.R.string.ok) { di, _ ->
                view.findViewById<TextInputEditText>(R.id.textInputEditText).let {
                    // The input is checked with isBlank, so text that is only whitespace also
                    // falls back to the generated name.
                    listener?.onExportClicked(
                        it.text.toString().takeUnless { it.isBlank() }
                            ?: FilenameGenerator.buildExportedFilename().removeSuffix(".sp")
                    )
                    di.dismiss()
                }
            }.setNegativeButton(android.R.string.cancel) { di, _ ->
                di.cancel()
            }.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        when {
            // Activity first, then parent fragment; a target fragment is not considered here.
            context is OnExportClickedListener -> listener = context
            parentFragment is OnExportClickedListener -> listener =
                parentFragment as OnExportClickedListener
            else -> throw RuntimeException("$context must implement OnExportClickedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference once the fragment is detached.
        listener = null
    }
}
