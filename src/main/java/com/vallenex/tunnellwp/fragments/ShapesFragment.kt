/*
 * Shows Prefs.SHAPES as a horizontal image list. A click stores the list position as shapePos, and
 * the observer on shapePosLiveData moves the adapter's selection. The highlighted item therefore
 * follows the stored value, not the click.
 */
package com.vallenex.tunnellwp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.SettingsViewModel
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.views.ImageRecyclerAdapter

/**
 * Lists the tunnel shapes with the stored one selected; a tap stores the shape's index.
 */
class ShapesFragment : DialogFragment(), ImageRecyclerAdapter.OnRecyclerItemClickedListener {
    private val viewModel: SettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_shape_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The drawable array is built in the order of Prefs.SHAPES, so adapter positions are
        // indices into that list.
        val adapter = ImageRecyclerAdapter(requireContext(), Prefs.SHAPES.map { it.drawableResId }.toIntArray())
        adapter.setListener(this)
        (view as RecyclerView).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
        }
        // Tied to viewLifecycleOwner, so the observer is removed when the dialog's view is
        // destroyed. It also sets the initial selection once the stored value arrives.
        viewModel.shapePosLiveData.observe(viewLifecycleOwner) { adapter.setSelection(it) }
    }

    override fun onItemClicked(position: Int) {
        viewModel.setShapePos(position)
    }

    companion object {
        fun newInstance() = ShapesFragment()
    }
}
