/*
 * Shows a bottom sheet that lists shapes the user can add to the editor. The list starts with
 * three fixed entries (add a user image, black-and-white patterns, HD patterns), followed by the
 * textures from AssetResolver. The adapter picks a layout by item type and stores each item in its
 * row's view tag. One shared click listener reads that tag and either loads a PNG asset with Glide
 * and adds it as an ImageLayer to the EditorViewModel shared with the parent fragment, or hands
 * the action to the parent EditorFragment and dismisses the sheet.
 */
package com.vallenex.tunnellwp.editor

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
import com.vallenex.tunnellwp.editor.layers.ImageLayer
import com.vallenex.tunnellwp.glide.BitmapTarget
import com.vallenex.tunnellwp.io.assets.AssetResolver
import com.vallenex.tunnellwp.utils.GridLayoutHelper
import com.vallenex.tunnellwp.utils.Logger
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics

import net.teltanex.facepaint.layers.LayerData

class ShapeListFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to the parent fragment, so layers added here reach the editor's own model.
     * requireParentFragment throws if this sheet is shown without a parent fragment.
     */
    private val viewModel: EditorViewModel by viewModels(ownerProducer = { requireParentFragment() })
    /**
     * The default of 4 is always replaced in onViewCreated before the layout manager is chosen.
     */
    private var columnCount = 4

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shape_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // item image width plus horizontal keyline padding on both sides
        val listItemWidth = (resources.getDimensionPixelSize(R.dimen.layer_image_size)
                + resources.getDimensionPixelSize(R.dimen.keyline_3) * 2)
        // A count of 1 or less switches the list to a single-column LinearLayoutManager instead of
        // a grid.
        columnCount = GridLayoutHelper.getColumnCount(resources, listItemWidth)
        // The list is only set up when the inflated root is itself a RecyclerView; otherwise the
        // sheet stays empty.
        if (view is RecyclerView) {
            val list = mutableListOf<Any>()
            // The three fixed entries always occupy positions 0 to 2, ahead of every texture.
            list.add(AddUserImageObject())
            list.add(BwPatternsObject())
            list.add(HdPatternsObject())
            list.addAll(AssetResolver.getInstance(requireContext()).textureList)
            view.layoutManager = if (columnCount <= 1) LinearLayoutManager(view.context)
            else GridLayoutManager(view.context, columnCount)
            view.adapter = ShapeRecyclerViewAdapter(list)
        }
    }

    private fun onAssetSelected(uri: Uri) {
        // A layer is created only when the last path segment ends in "png", ignoring case. For
        // example, "star.PNG" qualifies, but "star.jpg" or a null segment does not. The analytics
        // event is logged in every case, and the sheet stays open when no layer is created.
        uri.lastPathSegment?.apply {
            if (endsWith("png", true))
                uri.toString().also {
                    createImageLayer(it)
                }
        }
        logAssetSelectedEvent(uri)
    }

    private fun launchImagePicker() {
        // If the parent is not an EditorFragment, only an error is logged, but the event is still
        // logged and the sheet still dismissed.
        when (parentFragment) {
            is EditorFragment -> (parentFragment as EditorFragment).launchImagePicker()
            else -> Logger.e("${ShapeListFragment::class.java.simpleName} should be attached to a ${EditorFragment::class.java.simpleName}")
        }
        logUserImageEvent()
        dismiss()
    }

    private fun launchBwPatternList() {
        when (parentFragment) {
            is EditorFragment -> (parentFragment as EditorFragment).launchBwPatternList()
            else -> Logger.e("${ShapeListFragment::class.java.simpleName} should be attached to a ${EditorFragment::class.java.simpleName}")
        }
        dismiss()
    }

    private fun launchHdPatternList() {
        when (parentFragment) {
            is EditorFragment -> (parentFragment as EditorFragment).launchHdPatternList()
            else -> Logger.e("${ShapeListFragment::class.java.simpleName} should be attached to a ${EditorFragment::class.java.simpleName}")
        }
        dismiss()
    }

    private fun logAssetSelectedEvent(asset: Uri) {
        // A missing path segment is reported as the literal "Null" for both the ID and the name.
        val id: String = asset.lastPathSegment ?: "Null"
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                    bundleOf(FirebaseAnalytics.Param.ITEM_ID to id, FirebaseAnalytics.Param.ITEM_NAME to id, FirebaseAnalytics.Param.CONTENT_TYPE to "shape"))
        }
    }

    private fun logUserImageEvent() {
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
                    bundleOf(FirebaseAnalytics.Param.ITEM_ID to "UserImage", FirebaseAnalytics.Param.ITEM_NAME to "UserImage", FirebaseAnalytics.Param.CONTENT_TYPE to "image"))
        }
    }

    private fun createImageLayer(asset: String) {
        // dismiss runs inside the callback passed to BitmapTarget, so the sheet stays open until
        // that callback delivers the bitmap.
        Glide.with(requireContext()).asBitmap().load(asset)
                .into(BitmapTarget { bitmap ->
                    val layer = ImageLayer(bitmap, LayerData(asset))
                    viewModel.addLayer(layer)
                    dismiss()
                })
    }

    /**
     * These marker classes carry no data; their type alone selects the row layout and the click
     * action.
     */
    private class AddUserImageObject

    private class BwPatternsObject

    private class HdPatternsObject

    private inner class ShapeRecyclerViewAdapter(private val list: List<Any>) : RecyclerView.Adapter<ShapeRecyclerViewAdapter.ViewHolder>() {
        /**
         * Any item that is not a marker gets view type 0, which falls through to item_shape. Both
         * pattern markers share one layout and differ only in the drawable bound to it.
         */
        private val viewTypeAddUserImage = 1
        private val viewTypeLegacyPattern = 2

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val layout = when (viewType) {
                viewTypeAddUserImage -> R.layout.item_add_user_image
                viewTypeLegacyPattern -> R.layout.item_legacy_patterns
                else -> R.layout.item_shape
            }
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return ViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            // For example, position 1 (BwPatternsObject) returns 2, and a texture at position 3
            // returns 0.
            return when (list[position]) {
                is AddUserImageObject -> viewTypeAddUserImage
                is BwPatternsObject -> viewTypeLegacyPattern
                is HdPatternsObject -> viewTypeLegacyPattern
                else -> 0
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            // AddUserImageObject binds nothing because its layout is static. Items of any other
            // type get no image.
            when (item) {
                is Uri -> {
                    with (holder.itemView) {
                        Glide.with(context).load(item)
                            .into(findViewById<AppCompatImageView>(R.id.shapeImageView))
                    }
                }
                is BwPatternsObject -> {
                    with (holder.itemView) {
                        Glide.with(context).load(R.drawable.ic_tint_patterns)
                            .into(findViewById<AppCompatImageView>(R.id.legacyPatternImageView))
                    }
                }
                is HdPatternsObject -> {
                    with (holder.itemView) {
                        Glide.with(context).load(R.drawable.ic_hd_patterns)
                            .into(findViewById<AppCompatImageView>(R.id.legacyPatternImageView))
                    }
                }
                is AddUserImageObject -> {
                }
            }
            // The tag is set for every row, including recycled ones, so the shared listener always
            // sees the item currently bound.
            holder.itemView.apply {
                tag = item
                setOnClickListener(onClickListener)
            }
        }

        override fun getItemCount(): Int = list.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        /**
         * A single listener serves all rows and dispatches on the tag's type; a tag of any other
         * type is ignored. Because it is initialised when the adapter is constructed, it already
         * exists before any row is bound.
         */
        private val onClickListener = View.OnClickListener { view ->
            when (val item = view.tag) {
                is Uri -> {
                    onAssetSelected(item)
                }
                is AddUserImageObject -> {
                    launchImagePicker()
                }
                is HdPatternsObject -> {
                    launchHdPatternList()
                }
                is BwPatternsObject -> {
                    launchBwPatternList()
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so no Bundle is set on the fragment.
         */
        fun newInstance(): ShapeListFragment {
            return ShapeListFragment()
        }
    }
}
