package com.vallenex.tunnellwp.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.vallenex.tunnellwp.ProjectViewModel
import com.vallenex.tunnellwp.R

/**
 * Full-screen dialog holding the pattern editor. The editor gets no project argument, so it opens
 * the default pattern project; the project is closed when the dialog is dismissed.
 */
class PatternFragment : DialogFragment() {
    private val projectViewModel: ProjectViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_pattern, container, false)

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        projectViewModel.closeProject()
    }

    companion object {
        fun newInstance() = PatternFragment()
    }
}
