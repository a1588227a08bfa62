/*
 * Builds a plain alert dialog from whatever native ad the activity's AdViewModel holds when the
 * dialog is created. With no ad loaded, the title and message are null. A later ad does not update
 * a dialog that is already built.
 */
package com.vallenex.tunnellwp.ads

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels

/**
 * Shows the current native ad's headline and body.
 */
class PopupAdFragment : DialogFragment() {
    private val adViewModel: AdViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ad = adViewModel.currentNativeAdLiveData.value
        return AlertDialog.Builder(requireContext())
            .setTitle(ad?.headline)
            .setMessage(ad?.body)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }
}
