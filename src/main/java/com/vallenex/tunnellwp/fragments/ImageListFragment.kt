/*
 * Presents a bottom sheet grid of pattern images, led by a tile for adding the user's own image.
 * onViewCreated builds the list once: an AddUserImageObject marker followed by the asset
 * resolver's hdPatternList. Each row view carries its item in its tag, and one shared click
 * listener reads that tag. A Uri is stored as the pattern through the activity-scoped view model,
 * while the marker asks the parent SettingsFragment to open an image picker. In both cases an
 * analytics event is logged and the sheet closes.
 */
package com.vallenex.tunnellwp.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.SettingsViewModel
import com.vallenex.tunnellwp.io.assets.AssetResolver
import com.vallenex.tunnellwp.utils.GridLayoutHelper
import com.vallenex.tunnellwp.utils.Logger
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * A fragment representing a list of Items.
 */
class ImageListFragment : BottomSheetDialogFragment() {

    /**
     * This is only a starting value; onViewCreated replaces it with a count derived from the
     * screen width.
     */
    private var columnCount = 4
    private val viewModel: SettingsViewModel by activityViewModels()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_shape_list, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Width of one cell is the image size plus keyline_3 padding on both sides; for example, a
        // 96 px image with 16 px keylines gives 128 px per column.
        val listItemWidth = resources.getDimensionPixelSize(R.dimen.layer_image_size) + resources.getDimensionPixelSize(R.dimen.keyline_3) * 2
        columnCount =
            GridLayoutHelper.getColumnCount(
                resources,
                listItemWidth,
            )

        // Set the adapter
        if (view is RecyclerView) {
            // The marker goes in first so the add-image tile always sits at position 0, ahead of
            // every pattern.
            val itemList = mutableListOf<Any>(AddUserImageObject())
            itemList.addAll(AssetResolver.getInstance(requireContext()).hdPatternList)
            view.layoutManager =
                if (columnCount <= 1) {
                    LinearLayoutManager(view.context)
                } else {
                    GridLayoutManager(view.context, columnCount)
                }
            view.adapter =
                ImageRecyclerViewAdapter(itemList)
        }
    }

    /**
     * dismiss comes last, after the view model and analytics have already received the Uri.
     */
    private fun onAssetSelected(uri: Uri) {
        viewModel.setPatternUri(uri)
        logAssetSelectedEvent(uri)
        dismiss()
    }

    private fun launchImagePicker() {
        // Picking is handed to the parent fragment. If this sheet was shown from anything other
        // than SettingsFragment, only an error is logged and no picker opens, but the event is
        // still logged and the sheet still closes.
        if (parentFragment is SettingsFragment) {
            (parentFragment as SettingsFragment).launchImagePicker()
        } else {
            Logger.e(ImageListFragment::class.java.simpleName + " should be attached to a " + SettingsFragment::class.java.simpleName)
        }
        logUserImageEvent()
        dismiss()
    }

    private fun logAssetSelectedEvent(asset: Uri) {
        // The last path segment serves as both id and name; a Uri with no path segments is
        // reported as the literal "Null".
        val assetName = asset.lastPathSegment ?: "Null"
        // context is null once the fragment is detached, and in that case nothing is logged.
        context?.let {
            FirebaseAnalytics.getInstance(it).apply {
                logEvent(
                    FirebaseAnalytics.Event.SELECT_CONTENT,
                    bundleOf(
                        FirebaseAnalytics.Param.ITEM_ID to assetName,
                        FirebaseAnalytics.Param.ITEM_NAME to assetName,
                        FirebaseAnalytics.Param.CONTENT_TYPE to "pattern",
                    ),
                )
            }
        }
    }

    /**
     * Logs a fixed "UserImage" selection with content type "image", so it is kept apart from the
     * pattern picks above.
     */
    private fun logUserImageEvent() {
        context?.let {
            FirebaseAnalytics.getInstance(it).apply {
                logEvent(
                    FirebaseAnalytics.Event.SELECT_CONTENT,
                    bundleOf(
                        FirebaseAnalytics.Param.ITEM_ID to "UserImage",
                        FirebaseAnalytics.Param.ITEM_NAME to "UserImage",
                        FirebaseAnalytics.Param.CONTENT_TYPE to "image",
                    ),
                )
            }
        }
    }

    /**
     * Stateless marker; the adapter recognizes it only by its type, both for the view type and in
     * the click dispatch.
     */
    class AddUserImageObject

    private inner class ImageRecyclerViewAdapter(
        private val list: List<Any>,
    ) : RecyclerView.Adapter<ImageRecyclerViewAdapter.ViewHolder>() {
        private val viewTypeAddUserImage = 1
        private val viewTypeLegacyPattern = 2

        /**
         * One listener serves every row and dispatches on the tag set in onBindViewHolder; a tag
         * of any other type is ignored.
         */
        private val onClickListener =
            View.OnClickListener { view ->
                view.tag.run {
                    if (this is Uri) {
                        this@ImageListFragment.onAssetSelected(this)
                    } else if (this is AddUserImageObject) {
                        this@ImageListFragment.launchImagePicker()
                    }
                }
            }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ViewHolder =
            ViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    when (viewType) {
                        viewTypeAddUserImage -> R.layout.item_add_user_image
                        else -> R.layout.item_legacy_patterns
                    },
                    parent,
                    false,
                ),
            )

        /**
         * Only the marker gets its own view type. Every other item returns 0, which
         * onCreateViewHolder maps to the pattern layout.
         */
        override fun getItemViewType(position: Int) =
            when (list[position]) {
                is AddUserImageObject -> viewTypeAddUserImage
                else -> 0
            }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int,
        ) {
            val item = list[position]
            when (item) {
                is Uri -> {
                    holder.itemView.run {
                        // Glide loads the Uri asynchronously into the pattern image view, bound to
                        // the row's context.
                        Glide.with(context)
                            .load(item)
                            .into(findViewById<AppCompatImageView>(R.id.legacyPatternImageView))
                    }
                }
                is AddUserImageObject -> {
                }
            }
            // The tag and listener are reset on every bind because a recycled row view may still
            // carry a previous item's tag.
            holder.itemView.run {
                tag = item
                setOnClickListener(onClickListener)
            }
        }

        override fun getItemCount(): Int {
            return list.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    }

    companion object {
        fun newInstance() = ImageListFragment()
    }
}
