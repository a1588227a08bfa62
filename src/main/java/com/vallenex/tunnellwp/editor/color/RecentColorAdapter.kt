/*
 * Shows a list of color swatches and reports a tapped swatch's color through a lambda. Assigning a
 * new colorArray redraws the whole list.
 */
package com.vallenex.tunnellwp.editor.color

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.vallenex.tunnellwp.R

class RecentColorAdapter : RecyclerView.Adapter<RecentColorAdapter.ColorViewHolder>() {

    var colorArray: IntArray = IntArray(0)
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var onColorSelectedListener: ((Int) -> Unit)? = null

    fun setOnColorSelectedListener(listener: ((Int) -> Unit)?) {
        onColorSelectedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        return ColorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recent_color, parent, false))
    }

    override fun getItemCount(): Int {
        return colorArray.size
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        // The tag holds the color bound to this view, so a click reports the color the swatch
        // shows rather than looking it up by a position that may be stale.
        holder.itemView.tag = colorArray[position]
        holder.itemView.findViewById<View>(R.id.viewRecentColor).setBackgroundColor(colorArray[position])
        holder.itemView.setOnClickListener {
            // The listener is read at click time, so a listener set after binding still gets the
            // clicks.
            onColorSelectedListener?.invoke(it.tag as Int)
        }
    }

    class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
