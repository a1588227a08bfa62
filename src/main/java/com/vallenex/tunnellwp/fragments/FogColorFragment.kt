/*
 * Shows a title-less dialog for picking the fog color. The activity-scoped SettingsViewModel feeds
 * the current fog color into a ColorPickerView and a preview frame. Each color the picker reports
 * is painted on the preview and written back through setFogColor. Because the view model is shared
 * with the activity, the chosen color outlives this dialog, and tapping the preview closes it.
 */
package com.vallenex.tunnellwp.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.SettingsViewModel
import com.vallenex.tunnellwp.views.ColorPickerView

class FogColorFragment : DialogFragment() {
    /**
     * Scoped to the host activity, so the color written here is the same state that other screens
     * of that activity observe.
     */
    private val viewModel: SettingsViewModel by activityViewModels()
    private var colorNumber = COLOR_1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = inflater.inflate(R.layout.fragment_fog_color, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        colorNumber = arguments?.getInt(ARG_COLOR_NUMBER) ?: COLOR_1

        requireView().findViewById<FrameLayout>(R.id.colorPreview).run {
            setOnClickListener {
                dismiss()
            }
        }

        // Observing with viewLifecycleOwner stops the updates when this view is destroyed, so a
        // later color change never reaches a removed picker or preview.
        viewModel.fogColorLiveData.observe(viewLifecycleOwner) { color ->
            requireView().findViewById<ColorPickerView>(R.id.colorPicker).run {
                setCurrentColor(color)
            }
            requireView().findViewById<FrameLayout>(R.id.colorPreview).run {
                setBackgroundColor(color)
            }
        }
        requireView().findViewById<ColorPickerView>(R.id.colorPicker).run {
            setListener { color ->
                requireView().findViewById<FrameLayout>(R.id.colorPreview).run {
                    setBackgroundColor(color)
                }
                saveColor(color)
            }
        }
    }

    /**
     * requestFeature only works before the dialog's content is set, which is why it runs here on
     * the newly created dialog and not later.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE) // this hides the default dialog title view
        }
    }

    private fun saveColor(color: Int) {
        viewModel.setFogColor(color)
    }

    companion object {
        const val COLOR_1 = 1
        const val COLOR_2 = 2

        private const val ARG_COLOR_NUMBER = "argColorNum"

        fun newInstance() = FogColorFragment()
    }
}
