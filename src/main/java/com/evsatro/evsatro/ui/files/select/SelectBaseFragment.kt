/*
 * Turns the FilesBaseFragment file list into a folder picker: onViewReady shows the confirm panel
 * with the subclass's button text, hides the add button, puts the adapter into selection mode and
 * disables item interaction. onToolbarAttached wires back to closeScreen and the create-folder
 * button to a dialog for currentPath, and sets the title.
 */
package com.evsatro.evsatro.ui.files.select

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.files.FilesBaseFragment
import com.evsatro.evsatro.ui.utils.setVisible
import com.vestel.cloud.R

/**
 * Base for folder-picking screens. Subclasses supply the title and confirm-button text and
 * override confirmSelection, which the confirm button calls.
 */
abstract class SelectBaseFragment : FilesBaseFragment() {

    override val toolbarLayoutRes = R.layout.toolbar_title_close_folder

    abstract val titleText: String
    abstract val confirmBtnText: String

    protected var titleView: TextView? = null
        private set

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        this.view?.findViewById<View>(ViewIds.confirm_panel).setVisible(true)
        requireView().findViewById<TextView>(ViewIds.confirm_button).apply {
            text = confirmBtnText
        }
        requireView().findViewById<View>(ViewIds.confirm_button).apply {
            // Confirm runs confirmSelection, whose default only navigates up without acting on the
            // selection.
            setOnClickListener { confirmSelection() }
        }
        this.view?.findViewById<View>(ViewIds.fab_add).setVisible(false)
        adapter.startSelection()
        // The !! requires the base class to have set the adapter's interaction controller before
        // this point.
        adapter.itemInteractionController!!.setInteractionEnabled(false)
    }

    override fun onToolbarAttached(toolbar: Toolbar) {
        // Back runs closeScreen, which by default leaves the screen.
        toolbar.findViewById<ImageView>(R.id.toolbar_back)?.setOnClickListener { closeScreen() }
        toolbar.findViewById<View>(R.id.toolbar_create_folder)?.setOnClickListener {
            // The new folder is created inside the folder currently shown.
            showCreateFolderDialog(currentPath)
        }
        // Kept so subclasses can read or change the title; only this class assigns it.
        titleView = toolbar.findViewById<TextView>(R.id.toolbar_title)?.apply {
            text = titleText
        }
    }

    protected open fun closeScreen() {
        findNavController().navigateUp()
    }

    /**
     * Subclasses act on the selection first and then call super, since navigating up leaves the
     * screen.
     */
    protected open fun confirmSelection() {
        findNavController().navigateUp()
    }
}
