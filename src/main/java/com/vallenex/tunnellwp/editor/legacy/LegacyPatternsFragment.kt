/*
 * Bottom sheet that shows a grid of pattern thumbnails, with the URI list supplied by subclasses
 * through createList. Tapping a thumbnail loads the full bitmap with Glide and wraps it in an
 * ImageLayer scaled to cover the canvas. The layer is added to the parent fragment's
 * EditorViewModel, an analytics select event is logged and the sheet closes. Each item view
 * carries its URI as its tag, and a single shared click listener reads the tag back.
 */
package com.vallenex.tunnellwp.editor.legacy

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.editor.EditorViewModel
import com.vallenex.tunnellwp.editor.layers.ImageLayer
import com.vallenex.tunnellwp.glide.BitmapTarget
import com.vallenex.tunnellwp.utils.GridLayoutHelper
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics

import net.teltanex.facepaint.layers.LayerData

abstract class LegacyPatternsFragment : BottomSheetDialogFragment() {
    /**
     * Scoped to the parent fragment so the new layer reaches the editor's model;
     * requireParentFragment throws if this sheet is not shown as a child fragment.
     */
    private val viewModel: EditorViewModel by viewModels(ownerProducer = { requireParentFragment() })
    private var columnCount = 4

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shape_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Width of one cell: the image plus a keyline of padding on each side.
        val listItemWidth = resources.getDimensionPixelSize(R.dimen.layer_image_size) +
                resources.getDimensionPixelSize(R.dimen.keyline_3) * 2
        columnCount = GridLayoutHelper.getColumnCount(resources, listItemWidth)
        // The list is set up only when the inflated root is itself a RecyclerView.
        if (view is RecyclerView) {
            val list = createList()
            // A single column falls back to a plain vertical list.
            view.layoutManager = if (columnCount <= 1) {
                LinearLayoutManager(view.context)
            } else {
                GridLayoutManager(view.context, columnCount)
            }
            view.adapter = ShapeRecyclerViewAdapter(list)
        }
    }

    /**
     * The layer is added later, once the bitmap loads, but the analytics event is logged right
     * away whether or not the load succeeds.
     */
    fun onAssetSelected(uri: Uri) {
        createImageLayer(uri.toString())
        logAssetSelectedEvent(uri)
    }

    private fun logAssetSelectedEvent(asset: Uri) {
        // Falls back to the literal text "Null" when the URI has no path segment; the same string
        // fills both the item id and the item name.
        val itemStr = asset.lastPathSegment ?: "Null"
        // Skipped once the fragment is detached and has no context.
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent(
                FirebaseAnalytics.Event.SELECT_CONTENT, bundleOf(
                    FirebaseAnalytics.Param.ITEM_ID to itemStr,
                    FirebaseAnalytics.Param.ITEM_NAME to itemStr,
                    FirebaseAnalytics.Param.CONTENT_TYPE to "shape"
                )
            )
        }
    }


    private fun createImageLayer(uriString: String) {
        // Asynchronous: the layer is built only once the bitmap arrives, and its origin and size
        // come from that bitmap. The load follows this sheet's lifecycle, so closing the sheet
        // first cancels it.
        Glide.with(this).asBitmap().load(uriString).into(BitmapTarget {
            val layer = ImageLayer(it, LayerData(uriString))
            // Uniform scale so the pattern fills the canvas along the bitmap's shorter side.
            layer.fitToCanvas()
            viewModel.addLayer(layer)
            // The sheet closes only after the layer has been added.
            dismiss()
        })
    }

    abstract fun createList(): List<Uri>

    /**
     * An inner class so the click listener can reach onAssetSelected on the fragment.
     */
    private inner class ShapeRecyclerViewAdapter(private val list: List<Any>) :
        RecyclerView.Adapter<ShapeRecyclerViewAdapter.ViewHolder>() {

        private val onClickListener = View.OnClickListener {
            val tag = it.tag
            // Tags that are not URIs are ignored, so such items do nothing when tapped.
            if (tag is Uri) {
                onAssetSelected(tag)
            }
        }

        // One view type serves every item.
        override fun getItemViewType(position: Int): Int = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_legacy_patterns, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            // Only URI items load a thumbnail; other items skip the image load but are still
            // tagged.
            if (item is Uri) {
                Glide.with(holder.itemView.context).load(item)
                    .into(holder.itemView.findViewById<AppCompatImageView>(R.id.legacyPatternImageView))
            }

            holder.itemView.apply {
                // The click listener reads this tag, so it is reset on every bind because holders
                // are recycled.
                tag = item
                setOnClickListener(onClickListener)
            }
        }

        override fun getItemCount() = list.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }
}
