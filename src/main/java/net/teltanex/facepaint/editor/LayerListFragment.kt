/*
 * Shows the editor's layers in a horizontal RecyclerView with one extra trailing row for adding a
 * layer, and keeps it in step with an EditorViewModel shared with the parent fragment. The
 * fragment builds LayerRecyclerViewAdapter, points its listener properties at its own handlers,
 * and attaches an ItemTouchHelper driven by DragTouchHelperCallback so layers can be reordered by
 * dragging. Layer and selection changes flow from the view model into the adapter through LiveData
 * observers. Taps, drags and add clicks flow back out through the listeners to the view model or
 * the parent EditorFragment.
 */
package net.teltanex.facepaint.editor

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.editor.EditorFragment
import com.vallenex.tunnellwp.editor.EditorViewModel
import com.vallenex.tunnellwp.editor.layers.ImageLayer
import com.vallenex.tunnellwp.editor.layers.Layer
import com.vallenex.tunnellwp.utils.Logger

/**
 * A fragment representing a list of Items.
 */
class LayerListFragment : Fragment() {

    private lateinit var adapter: LayerRecyclerViewAdapter

    /**
     * Scoped to the parent fragment, so this list and the parent read and write the same
     * EditorViewModel instance.
     */
    private val viewModel by viewModels<EditorViewModel>({ requireParentFragment() })

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_layer_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and drag helper are set up only when the inflated root is itself the
        // RecyclerView.
        if (view is RecyclerView) {
            with(view) {
                // Inside with(view), a bare adapter means RecyclerView.adapter, so the fragment's
                // own property must be qualified.
                this@LayerListFragment.adapter = LayerRecyclerViewAdapter(emptyList()).apply {
                    onAddLayerListener = ::onAddLayerClicked
                    onLayerMovedListener = this@LayerListFragment::onLayerMoved
                    onLayerSelectedListener = ::onLayerSelected
                }
                layoutManager = LinearLayoutManager(this@LayerListFragment.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = this@LayerListFragment.adapter

                // Passing true matches the horizontal LinearLayoutManager, so drags run left and
                // right.
                val callback = DragTouchHelperCallback(this@LayerListFragment.adapter, true)
                val helper = ItemTouchHelper(callback)
                helper.attachToRecyclerView(this)
                // The adapter's drag-handle touch listener calls this to start a drag without
                // waiting for a long press.
                this@LayerListFragment.adapter.onDragStartListener = helper::startDrag
            }
        }

        viewModel.layers.observe(viewLifecycleOwner) { layers ->
            Logger.d("layer list changed")
            // Assigning the list goes through the adapter's setter, which rebinds every row.
            adapter.list = layers
        }

        viewModel.selectedLayer.observe(viewLifecycleOwner) { selectedLayer ->
            val id = selectedLayer?.id ?: -1L
            adapter.selectedItemId = id
        }
    }

    private fun onAddLayerClicked() {
        val parent = parentFragment
        if (parent is EditorFragment) {
            parent.showShapeListFragment()
        } else {
            Logger.e("${LayerListFragment::class.java.simpleName} should be attached to a ${EditorFragment::class.java.simpleName}")
        }
    }

    private fun onLayerMoved(oldPosition: Int, newPosition: Int) {
        viewModel.moveLayer(oldPosition, newPosition)
    }

    private fun onLayerSelected(layer: Layer) {
        viewModel.setSelectedLayer(layer)
    }

    /**
     * Relies on Layer equality to find the row; rebinding reapplies the tint from the layer's
     * color, and an unknown layer is ignored.
     */
    fun updateLayerColor(layer: Layer) {
        val index = adapter.list.indexOf(layer)
        if (index != -1) {
            adapter.notifyItemChanged(index)
        }
    }

    companion object {
        fun newInstance(): LayerListFragment {
            return LayerListFragment()
        }
    }

    /**
     * Allows drag directions that suit the list's orientation and no swipe directions, so items
     * can only be reordered.
     */
    private class DragTouchHelperCallback(private val adapter: LayerRecyclerViewAdapter,
                                          private val isHorizontal: Boolean) : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return if (isHorizontal) {
                makeMovementFlags(ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT, 0)
            } else {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            }
        }

        override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // The last adapter position is always the "add layer" row, so dragging from or onto it
            // is refused. For example, with 3 layers there are 4 items and index 3 is blocked.
            // Without an adapter, addLayerPosition is -1.
            val addLayerPosition = (recyclerView.adapter?.itemCount ?: 0) - 1
            return if (current.adapterPosition == addLayerPosition || target.adapterPosition == addLayerPosition) {
                false
            } else {
                super.canDropOver(recyclerView, current, target)
            }
        }

        /**
         * Returning true accepts the move, and ItemTouchHelper then calls onMoved; it is refused
         * when either holder is the trailing add row.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val addLayerPosition = (recyclerView.adapter?.itemCount ?: 0) - 1
            return viewHolder.adapterPosition != addLayerPosition && target.adapterPosition != addLayerPosition
        }

        /**
         * Reports the move to the view model through the adapter's listener, then animates the row
         * to its new slot.
         */
        override fun onMoved(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, fromPos: Int, target: RecyclerView.ViewHolder, toPos: Int, x: Int, y: Int) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
            Log.d("DragTouchHelperCallback", "onMove $fromPos, $toPos")
            adapter.onLayerMoved(fromPos, toPos)
            adapter.notifyItemMoved(fromPos, toPos)
        }

        /**
         * Left empty because swiping is disabled and no swipe flags are given.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

        override fun isItemViewSwipeEnabled(): Boolean = false

        override fun isLongPressDragEnabled(): Boolean = true
    }

    /**
     * Maps a touch point to the details of the row under it, returning null when there is no row
     * or the selection key is -1.
     */
    private class LayerItemDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
        override fun getItemDetails(e: MotionEvent): ItemDetails<Long>? {
            recyclerView.findChildViewUnder(e.x, e.y)?.let { view ->
                val viewHolder = recyclerView.getChildViewHolder(view) as LayerRecyclerViewAdapter.LayerViewHolder
                val itemDetails = viewHolder.getItemDetails()
                val key: Long? = itemDetails.selectionKey
                if (key != null && key == -1L) return null
                return itemDetails
            }
            return null
        }
    }

    class LayerRecyclerViewAdapter(list: List<Layer>) : RecyclerView.Adapter<LayerRecyclerViewAdapter.LayerViewHolder>() {
        /**
         * Any new list triggers a full rebind, since no per-item diff is done.
         */
        var list: List<Layer> = list
            set(value) {
                field = value
                notifyDataSetChanged()
            }
        /**
         * Rebinds only the old and new selected rows so their activated state updates. For
         * example, moving from id 5 at index 0 to id 8 at index 2 notifies positions 0 and 2, and
         * an id not in the list notifies nothing.
         */
        var selectedItemId: Long = -1L
            set(value) {
                // The old id is captured before field is overwritten, so the previous row can
                // still be found.
                val oldId: Long = field
                val oldIndex = list.indexOfFirst { it.id == oldId }
                val newIndex = list.indexOfFirst { it.id == value }
                Logger.d("selected layer item changed oldIndex = $oldIndex, newIndex = $newIndex, " +
                        " oldId = $oldId, newId = $value")
                field = value
                if (oldIndex != -1) notifyItemChanged(oldIndex)
                if (newIndex != -1) notifyItemChanged(newIndex)
            }
        var onLayerSelectedListener: ((Layer) -> Unit)? = null
        var onDragStartListener: ((RecyclerView.ViewHolder) -> Unit)? = null
        var onAddLayerListener: (() -> Unit)? = null
        var onLayerMovedListener: ((Int, Int) -> Unit)? = null

        init {
            setHasStableIds(false)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(when (viewType) {
                        VIEWTYPE_ADD -> R.layout.item_add_layer
                        else -> R.layout.item_layer
                    }, parent, false)
            return LayerViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            // the extra last position holds the "add layer" item
            return if (position == list.size) VIEWTYPE_ADD else 0
        }

        /**
         * Layer rows get their image, tint, selection state and listeners; the trailing position
         * only gets the add click.
         */
        override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {

            if (position < list.size) {
                val item = list[position]
                val view = holder.view
                if (item is ImageLayer) {
                    view.findViewById<AppCompatImageView>(R.id.layerImageView).setImageBitmap(item.bitmap)
                    view.findViewById<AppCompatImageView>(R.id.layerImageView).imageTintList = ColorStateList.valueOf(item.color)
                }
                val layerBackgroundView = view.findViewById<FrameLayout>(R.id.layerBackgroundView)
                // The click listener reads the layer from the tag, so it uses whatever item the
                // recycled view was last bound to.
                view.tag = item
                layerBackgroundView.isActivated = item.id == selectedItemId
                view.apply {
                    setOnClickListener {
                        val layer = it.tag as Layer
                        onLayerSelectedListener?.invoke(layer)
                        // Updates the highlight at once instead of waiting for the view model's
                        // observer to echo the same id back.
                        selectedItemId = layer.id
                    }
                }

                // Starts a drag on ACTION_DOWN on the handle and returns false so the touch is not
                // consumed.
                view.findViewById<View>(R.id.dragHandle).setOnTouchListener { v, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> onDragStartListener?.invoke(holder)
                        else -> Unit
                    }
                    false
                }
            } else {
                holder.view.setOnClickListener { onAddLayerListener?.invoke() }
            }
        }

        /**
         * Always one more than the layer count, so an empty list still shows the add row.
         */
        override fun getItemCount(): Int = list.size + 1

        fun onLayerMoved(oldPosition: Int, newPosition: Int) {
            onLayerMovedListener?.invoke(oldPosition, newPosition)
        }

        inner class LayerViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun getItemDetails(): ItemDetailsLookup.ItemDetails<Long> {
                return object : ItemDetailsLookup.ItemDetails<Long>() {
                    /**
                     * With stable ids turned off in init, this key comes from RecyclerView's
                     * itemId.
                     */
                    override fun getSelectionKey(): Long? = itemId

                    override fun getPosition(): Int = adapterPosition
                }
            }
        }

        companion object {
            /**
             * Any value other than 0 keeps the add row's layout apart from the ordinary layer
             * rows, which use view type 0.
             */
            const val VIEWTYPE_ADD = 2
        }
    }
}
