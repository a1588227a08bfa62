/*
 * Shows a color picker in a dialog and reports the chosen color to a host listener. The start
 * color comes from the arguments that newInstance sets. onAttach finds the listener, and
 * onViewCreated wires the picker to it, so each pick updates currentColor and is passed on at
 * once. On dismissal, onDismiss sends the listener both the color the dialog opened with and the
 * last color picked. currentColor is written to the saved state so that a recreated dialog resumes
 * from it.
 */
package com.vallenex.tunnellwp.editor

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.views.ColorPickerView

class ColorFragment : DialogFragment() {
    /**
     * Stays -1 when the fragment is built without arguments; set in onViewCreated and never
     * changed by the saved state.
     */
    private var startColor: Int = -1
    private var currentColor: Int = -1

    private var colorChangeListener: OnColorChangeListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fog_color, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The first host that implements the interface wins: activity, then parent fragment, then
        // target fragment; with none, the listener stays null.
        when {
            context is OnColorChangeListener -> {
                colorChangeListener = context
            }
            parentFragment is OnColorChangeListener -> {
                colorChangeListener = parentFragment as OnColorChangeListener
            }
            targetFragment is OnColorChangeListener -> {
                colorChangeListener = targetFragment as OnColorChangeListener
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            currentColor = it.getInt(KEY_COLOR, currentColor)
        }
        // Taken before the saved state is read, so after recreation startColor is still the
        // argument color while currentColor is the last pick.
        startColor = currentColor
        // A recreated dialog keeps the last picked color.
        savedInstanceState?.let { currentColor = it.getInt(KEY_COLOR, currentColor) }
        requireView().findViewById<ColorPickerView>(R.id.colorPicker).apply {
            setCurrentColor(currentColor)
            // Without a listener the picker is not wired, so currentColor keeps its initial value
            // and picks are neither stored nor reported.
            if (colorChangeListener != null) {
                setListener(object : ColorPickerView.OnColorChangeListener {
                    override fun onColorChanged(color: Int) {
                        currentColor = color
                        colorChangeListener?.onColorChanged(currentColor)
                    }
                })
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_COLOR, currentColor)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Called on every dismissal, including a cancel; if nothing was picked, both arguments are
        // equal.
        colorChangeListener?.onSaveColorAction(startColor, currentColor)
        super.onDismiss(dialog)
    }


    interface OnColorChangeListener {
        fun onColorChanged(color: Int)
        fun onSaveColorAction(startColor: Int, endColor: Int)
    }

    companion object {
        private const val KEY_COLOR = "key-color"

        /**
         * The color goes into the arguments so it can be read again after the framework recreates
         * the fragment.
         */
        fun newInstance(color: Int): ColorFragment {
            return ColorFragment().apply {
                arguments = Bundle().apply { putInt(KEY_COLOR, color) }
            }
        }
    }
}
