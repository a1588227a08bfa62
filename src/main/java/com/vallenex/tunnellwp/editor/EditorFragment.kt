/*
 * Runs a layer editor for one project. It takes the project URI from its arguments or its saved
 * state, and it creates a new project when there is no URI or the URI is a template, then has
 * EditorViewModel load the layers. Layer lists go from the view model into EditorView, and
 * EditorView sends selections and finished transforms back to the view model. A toolbar runs
 * color, duplicate, delete, undo and redo on the selected layer, and a bottom sheet switches
 * between two constraint sets. Layers are written through ProjectViewModel on every pause, so
 * projectUri must be assigned by then.
 */
package com.vallenex.tunnellwp.editor

import android.Manifest
import android.animation.TimeInterpolator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.vallenex.tunnellwp.ProjectViewModel
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.SettingsActivity
import com.vallenex.tunnellwp.SettingsViewModel
import com.vallenex.tunnellwp.editor.actions.ColorAction
import com.vallenex.tunnellwp.editor.color.ColorFragment
import com.vallenex.tunnellwp.editor.layers.Layer
import com.vallenex.tunnellwp.editor.legacy.BwPatternFragment
import com.vallenex.tunnellwp.editor.legacy.HdPatternFragment
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.repository.ProjectRepository
import com.vallenex.tunnellwp.utils.Logger
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior.State
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.teltanex.facepaint.editor.LayerListFragment

/**
 * Implements the ColorFragment and ExportDialog listener interfaces so those child dialogs can
 * call back into this fragment with color and export events.
 */
class EditorFragment : Fragment(),
    ColorFragment.OnColorChangeListener, ExportDialog.OnExportClickedListener {

    /**
     * The editor state is scoped to this fragment, while the settings and project view models are
     * shared with the host activity.
     */
    private val editorViewModel: EditorViewModel by viewModels()
    private val settingsViewModel by activityViewModels<SettingsViewModel>()
    private val projectViewModel by activityViewModels<ProjectViewModel>()
    /**
     * Assigned in onViewCreated, either directly or inside the createProject callback;
     * onSaveInstanceState, onPause and export all read it, so they rely on that assignment having
     * happened.
     */
    internal lateinit var projectUri: Uri

    /**
     * Both sets are clones of the same layout; the collapsed one differs only in pinning
     * editorView's bottom to guidelineSheetCollapsed.
     */
    private val constraintSetDefault = ConstraintSet()
    private val constraintSetCollapsed = ConstraintSet()

    private lateinit var layerListFragment: LayerListFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.editor_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val uri: Uri? = arguments?.getParcelable(KEY_PROJECT_URI)
        // After a restore projectUri is read back; the project is loaded again only when the view
        // model is new (after process death) and so holds no layers.
        if (savedInstanceState == null) {
            // For a missing or template URI the given URI is not loaded; the URI handed to the
            // createProject callback becomes projectUri instead.
            if (uri == null || ProjectRepository.isTemplate(uri)) {
                Logger.d("creating new project")
                // runBlocking makes onViewCreated wait for createProject's coroutine to finish
                // before the observers below are attached.
                runBlocking {
                    projectViewModel.createProject(Prefs.DEFAULT_PROJECT_FILENAME) {
                        projectUri = it
                        editorViewModel.loadProject(projectUri)
                    }
                }
            } else {
                Logger.d("loading existing project")
                projectUri = uri
                editorViewModel.loadProject(projectUri)
                // Only this branch tells ProjectViewModel the current URI directly.
                projectViewModel.setCurrentProjectUri(projectUri)

            }
        } else {
            // If the saved bundle lacks the key, projectUri stays unassigned.
            savedInstanceState.getParcelable<Uri>(KEY_PROJECT_URI)?.let {
                projectUri = it
                if (editorViewModel.layers.value.isNullOrEmpty()) editorViewModel.loadProject(projectUri)
            }
        }
        layerListFragment =
            childFragmentManager.findFragmentById(R.id.layerListFragment) as LayerListFragment
        // Each emission replaces EditorView's whole layer list; observing with viewLifecycleOwner
        // detaches the observer when the view is destroyed.
        editorViewModel.layers.observe(viewLifecycleOwner, Observer { layerList ->
            Logger.d("layer list changed")
            view.findViewById<EditorView>(R.id.editorView).layers = layerList
        })
        // A touch selection goes to the view model, then returns through the selectedLayer
        // observer to EditorView.setSelectedLayer and the menu enable states.
        view.findViewById<EditorView>(R.id.editorView).onSelectionChangeListener = {
            editorViewModel.setSelectedLayer(it)
        }
        // Finished transform gestures are handed to editorViewModel.saveAction as actions.
        view.findViewById<EditorView>(R.id.editorView).setOnSaveTransformActionListener {
            editorViewModel.saveAction(it)
        }
        // These run after the observers are attached and need the view, since each uses
        // requireView.
        setupBottomSheet()
        setUpLayerOptionsToolbar()
        loadBannerAd()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored so the restore branch in onViewCreated can recover the project after recreation.
        outState.putParcelable(KEY_PROJECT_URI, projectUri)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Saves the layerData of every current layer; a null layer list is saved as an empty list.
        projectViewModel.saveProject(projectUri, editorViewModel.layers.value.orEmpty().map {
            it.layerData
        })
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is checked only after the request code matches; a cancelled pick only
        // triggers showPopupAd.
        if (requestCode == REQUEST_CODE_USER_IMG) {
            showPopupAd()
            if (resultCode == Activity.RESULT_OK) {
                val uri: Uri? = data?.data
                if (uri != null) {
                    Logger.d("saving user image $uri")
                    // The copy into the project runs in lifecycleScope, so it is cancelled with
                    // the fragment; the returned value becomes a new layer through addUserImage.
                    lifecycleScope.launch {
                        val saved = ProjectRepository.saveUserImage(requireContext(), projectUri, uri)
                        editorViewModel.addUserImage(saved)
                    }
                } else {
                    Logger.e("user image uri null")
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission is re-checked rather than read from grantResults; any other request code,
        // or a denial, only logs.
        if (requestCode == REQUEST_CODE_STORAGE && hasReadStoragePermission()) {
            Logger.d("permission granted launching image picker")
            launchImagePicker()
        } else {
            Logger.e("requestCode = $requestCode, permission granted = ${hasReadStoragePermission()}")
        }
    }

    private fun setupBottomSheet() {
        constraintSetDefault.clone(requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutEditor))
        constraintSetCollapsed.clone(requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutEditor))
        constraintSetCollapsed.connect(
            R.id.editorView,
            ConstraintSet.BOTTOM,
            R.id.guidelineSheetCollapsed,
            ConstraintSet.BOTTOM
        )
        val transition = AutoTransition()
        // 500 ms.
        transition.duration = 500
        // cosine ease-in-out from 0 to 1
        transition.interpolator = TimeInterpolator {
            // Worked values: t=0 gives cos(π)=-1, so 0; t=0.5 gives cos(1.5π)=0, so 0.5; t=1 gives
            // cos(2π)=1, so 1, with slow motion near both ends.
            Math.cos(
                ((it + 1f) * Math.PI.toFloat()).toDouble()
            ).toFloat() * 0.5f + 0.5f
        }

        val behavior = BottomSheetBehavior.from(
            requireView().findViewById<LinearLayout>(R.id.bottomSheetEditor)
        )
        behavior.addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, @State newState: Int) {
                // Dragging, settling and other intermediate states map to null and leave the
                // layout as it is.
                val constraintSet: ConstraintSet? = when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> constraintSetDefault
                    BottomSheetBehavior.STATE_COLLAPSED -> constraintSetCollapsed
                    else -> null
                }
                if (constraintSet != null) {
                    // beginDelayedTransition has to come before applyTo so the constraint change
                    // animates instead of jumping.
                    TransitionManager.beginDelayedTransition(
                        requireView().findViewById(R.id.constraintLayoutEditor),
                        transition
                    )
                    constraintSet.applyTo(requireView().findViewById(R.id.constraintLayoutEditor))
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })
        // The sheet starts expanded, which matches constraintSetDefault, the layout's own state.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun setUpLayerOptionsToolbar() {
        val toolbarLayerOptions: ActionMenuView = requireView().findViewById(R.id.layerOptionsToolbar)
        val menu = toolbarLayerOptions.menu
        requireActivity().menuInflater.inflate(R.menu.menu_layer_options, menu)
        val menuItemColor = menu.findItem(R.id.menu_item_color)
        val menuItemDuplicate = menu.findItem(R.id.menu_item_duplicate)
        val menuItemDelete = menu.findItem(R.id.menu_item_delete)
        val menuItemUndo = menu.findItem(R.id.menu_item_undo)
        val menuItemRedo = menu.findItem(R.id.menu_item_redo)
        val menuItemExport = menu.findItem(R.id.menu_item_export)
        menuItemExport.isVisible = false
        menuItemExport.isEnabled = false
        // The undo and redo items follow the view model's canUndo and canRedo flags.
        editorViewModel.canUndo.observe(viewLifecycleOwner, Observer {
            menuItemUndo.isEnabled = it!!
        })
        editorViewModel.canRedo.observe(viewLifecycleOwner, Observer {
            menuItemRedo.isEnabled = it!!
        })
        requireView().findViewById<ActionMenuView>(R.id.layerOptionsToolbar)
            .setOnMenuItemClickListener(
                ActionMenuView.OnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.menu_item_color -> showColorDialog()
                        R.id.menu_item_delete -> deleteLayer()
                        R.id.menu_item_duplicate -> duplicateLayer()
                        R.id.menu_item_export -> {
                            Logger.d("showing export dialog...")
                            showExportDialog()
                        }
                        R.id.menu_item_undo -> {
                            editorViewModel.undo()
                            requireView().findViewById<EditorView>(R.id.editorView).invalidate()
                        }
                        R.id.menu_item_redo -> {
                            editorViewModel.redo()
                            requireView().findViewById<EditorView>(R.id.editorView).invalidate()
                        }
                    }
                    // Every click, including ids not matched above, redraws the editor and is
                    // reported as consumed by returning true.
                    requireView().findViewById<EditorView>(R.id.editorView).invalidate()
                    true
                }
            )
        // With no selected layer, color, duplicate and delete are disabled; undo and redo stay
        // governed only by their own flags.
        editorViewModel.selectedLayer.observe(viewLifecycleOwner, Observer { layer ->
            requireView().findViewById<EditorView>(R.id.editorView).setSelectedLayer(layer)
            val layerSelected = layer != null
            menuItemColor.isEnabled = layerSelected
            menuItemDuplicate.isEnabled = layerSelected
            menuItemDelete.isEnabled = layerSelected
        })
    }

    private fun loadBannerAd() {
        // The ad request comes from SettingsActivity.buildAdRequest.
        requireView().findViewById<AdView>(R.id.adViewBanner).loadAd(SettingsActivity.buildAdRequest())
    }

    private fun showPopupAd() {
    }

    private fun showColorDialog() {
        val layer = editorViewModel.selectedLayer.value
        // Removing any existing color dialog in the same transaction keeps at most one fragment
        // tagged FRAGMENT_COLOR.
        val prevFrag = childFragmentManager.findFragmentByTag(FRAGMENT_COLOR)
        val ft = childFragmentManager.beginTransaction()
        if (prevFrag != null) {
            ft.remove(prevFrag)
        }
        // With no selected layer, the dialog opens on white.
        val fragment = ColorFragment.newInstance(layer?.color ?: Color.WHITE)
        fragment.show(ft, FRAGMENT_COLOR)
    }

    private fun deleteLayer() {
        editorViewModel.selectedLayer.value?.let {
            editorViewModel.deleteLayer(it)
        }
    }

    private fun cutLayer() {
        val selectedLayer = editorViewModel.selectedLayer.value
        // The layer goes onto the clipboard before deletion, so it is still held there after
        // leaving the layer list.
        editorViewModel.setClipboard(selectedLayer)
        if (selectedLayer != null) editorViewModel.deleteLayer(selectedLayer)
    }

    private fun copyLayer() {
    }

    private fun pasteLayer() {
        val clip = editorViewModel.clipboard.value
        // A copy of the clipboard layer is added rather than the clipboard layer itself, so
        // pasting twice adds two separate layers.
        clip?.copy()?.let { editorViewModel.addLayer(it) }
    }

    private fun duplicateLayer() {
        editorViewModel.selectedLayer.value?.let {
            // Adds a copy of the selected layer; where it lands in the list is up to addLayer.
            editorViewModel.addLayer(it.copy())
        }
    }

    private fun setLayerMirrorEnabled(enabled: Boolean) {
        // The flag is written straight into layerData, with no action recorded and no redraw here.
        editorViewModel.selectedLayer.value?.layerData?.mirror = enabled
    }

    private fun showExportDialog() {
        // Shown as a child dialog; this fragment's onExportClicked receives its result.
        val exportDialog = ExportDialog()
        exportDialog.show(childFragmentManager, "exportDialog")
    }

    fun launchImagePicker() {
        // Without permission it asks first; onRequestPermissionsResult calls this method again
        // once granted, and the picker opens on that second pass.
        if (hasReadStoragePermission()) {
            val i = Intent()
            i.action = Intent.ACTION_PICK
            i.type = "image/*"
            // The picked image arrives in onActivityResult under REQUEST_CODE_USER_IMG.
            startActivityForResult(i, REQUEST_CODE_USER_IMG)
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_CODE_STORAGE)
        }
    }

    /**
     * Live updates set the color on EditorView's selected layer and redraw without recording an
     * action; the undoable step is stored separately in onSaveColorAction.
     */
    override fun onColorChanged(@ColorInt color: Int) {
        val selectedLayer = requireView().findViewById<EditorView>(R.id.editorView).getSelectedLayer()
        if (selectedLayer != null) {
            selectedLayer.color = color
            requireView().findViewById<EditorView>(R.id.editorView).invalidate()
            layerListFragment.updateLayerColor(selectedLayer)
        }
    }

    override fun onSaveColorAction(startColor: Int, endColor: Int) {
        editorViewModel.updateRecentColors()
        val selectedLayer = requireView().findViewById<EditorView>(R.id.editorView).getSelectedLayer()
        if (selectedLayer != null) {
            // The change is recorded as one ColorAction holding both startColor and endColor.
            editorViewModel.saveAction(ColorAction(selectedLayer, startColor, endColor))
        }
    }

    override fun onExportClicked(text: String) {
        Logger.d("onExportClicked($text)")
        // The text and the current projectUri are passed to the view model's export.
        editorViewModel.export(text, projectUri)
    }

    /**
     * The shape, BW and HD pattern lists share the FRAGMENT_SHAPE_LIST tag, so opening any of them
     * removes whichever of the three is showing.
     */
    fun showShapeListFragment() {
        val ft = childFragmentManager.beginTransaction()
        val prevFrag = childFragmentManager.findFragmentByTag(FRAGMENT_SHAPE_LIST)
        if (prevFrag != null) {
            ft.remove(prevFrag)
        }
        ShapeListFragment.newInstance().show(ft, FRAGMENT_SHAPE_LIST)
    }

    fun launchBwPatternList() {
        val ft = childFragmentManager.beginTransaction()
        val prevFrag = childFragmentManager.findFragmentByTag(FRAGMENT_SHAPE_LIST)
        if (prevFrag != null) {
            ft.remove(prevFrag)
        }
        BwPatternFragment().show(ft, FRAGMENT_SHAPE_LIST)
    }

    fun launchHdPatternList() {
        val ft = childFragmentManager.beginTransaction()
        val prevFrag = childFragmentManager.findFragmentByTag(FRAGMENT_SHAPE_LIST)
        if (prevFrag != null) {
            ft.remove(prevFrag)
        }
        HdPatternFragment().show(ft, FRAGMENT_SHAPE_LIST)
    }

    /**
     * Checks READ_EXTERNAL_STORAGE against the host activity.
     */
    private fun hasReadStoragePermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {

        /**
         * The same key is used in the arguments bundle and in the saved-state bundle.
         */
        private const val KEY_PROJECT_URI = "project-uri"
        const val FRAGMENT_COLOR = "frag-color"
        private const val FRAGMENT_SHAPE_LIST = "shape-list"

        /**
         * Separate request codes tell the image-pick result apart from the permission result.
         */
        private const val REQUEST_CODE_USER_IMG = 1420
        private const val REQUEST_CODE_STORAGE = 1421

        /**
         * Builds the bundle that onViewCreated reads; a null URI makes the fragment create a new
         * project.
         */
        fun buildArguments(projectUri: Uri?) = bundleOf(KEY_PROJECT_URI to projectUri)
    }
}
