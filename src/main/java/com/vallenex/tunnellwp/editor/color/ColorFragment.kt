/*
 * Shows a dialog where the user picks a color, either from a picker view or from a row of recent
 * colors taken from the parent fragment's EditorViewModel. The first color comes from the fragment
 * arguments. The current pick is written to the saved state, so a recreated dialog starts from it.
 * Each change goes straight to a listener found on attach. When the dialog is dismissed, that
 * listener receives the start color and the final color as one pair.
 */
package com.vallenex.tunnellwp.editor.color

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.editor.EditorViewModel
import com.vallenex.tunnellwp.views.ColorPickerView

class ColorFragment : DialogFragment() {

    /**
     * The fallback when no color argument is given is -1, which as an ARGB int is opaque white, so
     * it cannot be told apart from a real white.
     */
    private var startColor: Int = -1
    private var currentColor: Int = -1
    private var colorChangeListener: OnColorChangeListener? = null

    /**
     * The lookup is lazy and needs a parent fragment; requireParentFragment throws without one, so
     * the view model is only used under the parentFragment check below.
     */
    private val editorViewModel: EditorViewModel by viewModels({ requireParentFragment() })

    companion object {
        private const val KEY_COLOR = "key-color"
        fun newInstance(color: Int) = ColorFragment().apply {
            arguments = Bundle().apply { putInt(KEY_COLOR, color) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_color2, container, false)
    }

    /**
     * Takes the first listener it finds, checking the host activity, then the parent fragment,
     * then the target fragment; if none matches, no changes are reported.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnColorChangeListener) {
            colorChangeListener = context
        } else if (parentFragment is OnColorChangeListener) {
            colorChangeListener = parentFragment as OnColorChangeListener
        } else if (targetFragment is OnColorChangeListener) {
            colorChangeListener = targetFragment as OnColorChangeListener
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startColor = arguments?.getInt(KEY_COLOR, -1) ?: -1
        // A recreated dialog keeps the last picked color.
        currentColor = savedInstanceState?.getInt(KEY_COLOR, startColor) ?: startColor
        requireView().findViewById<ColorPickerView>(R.id.colorPickerView).setCurrentColor(currentColor)
        // The picker listener is only set when a host listener exists, so without one, picker
        // drags never update currentColor.
        colorChangeListener?.let { l ->
            requireView().findViewById<ColorPickerView>(R.id.colorPickerView).setListener(object :
                ColorPickerView.OnColorChangeListener {
                override fun onColorChanged(color: Int) {
                    currentColor = color
                    l.onColorChanged(currentColor)
                }
            })
        }
        requireView().findViewById<RecyclerView>(R.id.recentColorsList).layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recentColorsList).adapter = RecentColorAdapter()
        (requireView().findViewById<RecyclerView>(R.id.recentColorsList).adapter as RecentColorAdapter).setOnColorSelectedListener { color ->
            currentColor = color
            requireView().findViewById<ColorPickerView>(R.id.colorPickerView).setCurrentColor(currentColor)
            colorChangeListener?.onColorChanged(currentColor)
        }
        if (parentFragment != null) {
            // The observer is bound to the view lifecycle, so updates stop once the dialog's view
            // is destroyed.
            editorViewModel.recentColors.observe(viewLifecycleOwner, Observer { colors ->
                (requireView().findViewById<RecyclerView>(R.id.recentColorsList).adapter as RecentColorAdapter).colorArray =
                    colors
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_COLOR, currentColor)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The pair is sent on every dismissal, even when the color never changed and start and end
        // are equal.
        colorChangeListener?.onSaveColorAction(startColor, currentColor)
        super.onDismiss(dialog)
    }

    /**
     * onColorChanged fires on each pick or recent-color tap, and onSaveColorAction fires once each
     * time the dialog is dismissed.
     */
    interface OnColorChangeListener {
        fun onColorChanged(color: Int)
        fun onSaveColorAction(startColor: Int, endColor: Int)
    }
}
