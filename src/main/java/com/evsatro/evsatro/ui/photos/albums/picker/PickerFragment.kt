/*
 * Turns the timeline grid from TimelineBaseFragment into a multi-select picker with a two-line
 * toolbar whose subtitle counts the selected photos. Once the view is ready it puts the selection
 * controller into multiple-choice mode, stops it from clearing on empty, shows the current count
 * and turns off swipe-to-refresh. The toolbar back button and, by default, system back both go
 * through onCancel, which empties selectedPhotoItems before navigating up. Confirm calls
 * forceUploadSelected, which here only navigates up and is open for subclasses.
 */
package com.evsatro.evsatro.ui.photos.albums.picker

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getQuantityString
import com.evsatro.evsatro.ui.photos.timeline.TimelineBaseFragment
import com.evsatro.evsatro.ui.view.SwipeRefreshLayout
import com.vestel.cloud.R
import kotlin.reflect.KFunction

open class PickerFragment : TimelineBaseFragment() {

    override val layoutResId2: Int = R.layout.toolbar_two_lines_back_confirm

    protected var subtitleView: TextView? = null

    /**
     * The cast works because a bound reference to a function with no parameters that returns Unit
     * also implements () -> Unit.
     */
    override val onBackPressed: (() -> Unit)? get() = onBackPressedCallback as () -> Unit

    override fun onToolbarAttached(toolbar: Toolbar) {
        // Kept so that later count changes can update the text; until a toolbar is attached it
        // stays null and those updates are dropped.
        subtitleView = toolbar.findViewById(R.id.toolbar_subtitle)
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.setText(R.string.a_common_addToAlbum)
        toolbar.findViewById<View>(R.id.toolbar_back)?.setOnClickListener(::onCancelClick)
        toolbar.findViewById<View>(R.id.toolbar_confirm)?.setOnClickListener(::onConfirmClick)
    }

    private fun onCancelClick(v: View?) {
        onCancel()
    }

    private fun onConfirmClick(v: View?) {
        forceUploadSelected()
    }

    protected open val onBackPressedCallback: KFunction<Unit> = ::onCancel

    override fun onItemCountChanged(count: Int) {
        subtitleView?.text = getQuantityString(R.plurals.l_photos_selectedPhotos, count)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // The !! calls require the base class to have created the controller by the end of
        // super.onViewReady.
        itemInteractionController!!.setClearOnEmpty(false)
        itemInteractionController!!.setMultipleChoiceMode(true)
        // Fills the subtitle at once from any selection that already exists, rather than waiting
        // for the first change.
        onItemCountChanged(itemInteractionController!!.getSelectedCount())
        this.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh)?.isEnabled = false
    }

    protected open fun forceUploadSelected() {
        findNavController().navigateUp()
    }

    protected open fun onCancel() {
        selectedPhotoItems.clear()
        findNavController().navigateUp()
    }
}
