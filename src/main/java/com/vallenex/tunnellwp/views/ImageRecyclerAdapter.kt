/*
 * Adapter that shows drawable resource ids from an int array as image cells loaded through Glide,
 * and highlights one selected cell. A click travels from the holder back to the adapter, which
 * records the selection and rebinds every row so that only that row is highlighted. It then tells
 * the registered listener.
 */
package com.vallenex.tunnellwp.views

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.vallenex.tunnellwp.R
import com.bumptech.glide.Glide

class ImageRecyclerAdapter(
    private val context: Context,
    private val images: IntArray
) : RecyclerView.Adapter<ImageRecyclerAdapter.ImageViewHolder>() {

    private var listener: OnRecyclerItemClickedListener? = null

    /**
     * -1 means no row is selected, because it matches no position.
     */
    private var selectedPosition: Int = -1

    fun setSelection(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun setListener(listener: OnRecyclerItemClickedListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.image_item, parent, false)
        return ImageViewHolder(v, this)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(context, images[position])
        // The background is reset on every bind because recycled views keep the previous row's
        // highlight.
        holder.setSelected(position == selectedPosition)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    interface OnRecyclerItemClickedListener {
        fun onItemClicked(position: Int)
    }

    class ImageViewHolder(
        itemView: View,
        private val recyclerAdapter: ImageRecyclerAdapter
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val imageView: ImageView = itemView.findViewById(R.id.item_imageview)

        init {
            itemView.setOnClickListener(this)
        }

        fun bind(context: Context, resID: Int) {
            Glide.with(context)
                .load(resID)
                .placeholder(PLACEHOLDER_RES_ID)
                .into(imageView)
        }

        fun setSelected(b: Boolean) {
            itemView.setBackgroundColor(
                if (b) itemView.context.resources.getColor(R.color.selected_color)
                else Color.TRANSPARENT
            )
        }

        override fun onClick(v: View) {
            // If the holder has no current position, this is RecyclerView.NO_POSITION (-1), which
            // clears the selection and is passed to the listener unchanged.
            val position = adapterPosition
            recyclerAdapter.setSelection(position)
            recyclerAdapter.listener?.onItemClicked(position)
        }
    }

    companion object {
        val PLACEHOLDER_RES_ID = android.R.drawable.ic_menu_gallery
    }
}
