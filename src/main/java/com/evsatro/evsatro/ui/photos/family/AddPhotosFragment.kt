/*
 * Shows the main photo timeline as a picker for choosing photos to add to the family cloud. A
 * toolbar has a title, a close button and a confirm button. Close calls onCancel, and confirm
 * calls forceUploadSelected, which shares the selection. For a RestorePhotos operation, a Success
 * status opens the "adding" dialog when it has items. A Loading status reloads the family and
 * backend timelines, closes the dialog and navigates to action_add_to_photos_graph. Any other
 * operation is left to PickerFragment.
 */
package com.evsatro.evsatro.ui.photos.family

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.findNavController
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.evsatro.evsatro.ui.photos.albums.picker.PickerFragment
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.vestel.cloud.R
import kotlinx.coroutines.flow.Flow

class AddPhotosFragment : PickerFragment() {

    private val layoutResId3 = R.layout.toolbar_two_lines_close_confirm

    override val toolbarLayoutRes: Int
        get() = layoutResId3

    override val timeline: Timeline = PhotoManager.timeline

    /**
     * The paging flow is built once, on first access, and cached in rootVM's scope, so its loaded
     * pages outlive this fragment's view. LazyThreadSafetyMode.NONE means it must only be read
     * from one thread.
     */
    private val timelineFlow by lazy(LazyThreadSafetyMode.NONE) {
        timeline.createPagingFlow().cachedIn(rootVM.viewModelScope)
    }

    override val pagingFlow: Flow<PagingData<PhotoItem>> get() = timelineFlow

    override fun onToolbarAttached(toolbar: Toolbar) {
        val subtitleView: TextView? = toolbar.findViewById(R.id.toolbar_subtitle)
        // This stores the subtitle view in the inherited subtitleView property; it stays null when
        // the layout has no subtitle.
        this.subtitleView = subtitleView

        val titleView: TextView? = toolbar.findViewById(R.id.toolbar_title)
        titleView?.setText(R.string.a_family_addFamilyPhotos_title)

        // The safe calls mean a layout without these buttons just gets no listeners.
        toolbar.findViewById<View>(R.id.toolbar_close)?.setOnClickListener(::onCloseClicked)
        toolbar.findViewById<View>(R.id.toolbar_confirm)?.setOnClickListener(::onConfirmClicked)
    }

    /**
     * The close button routes through onCancel, which navigates to
     * action_add_to_photos_graph.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onCloseClicked(view: View) {
        onCancel()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onConfirmClicked(view: View) {
        forceUploadSelected()
    }

    override fun onCancel() {
        findNavController().navigate(R.id.action_add_to_photos_graph)
    }

    override fun forceUploadSelected() {
        sharePhotos()
    }

    override fun handleProgress(status: Resource.Success<PhotoOperation>) {
        when (status.value) {
            is PhotoOperation.RestorePhotos -> {
                // An empty RestorePhotos status opens no dialog.
                if (status.value.items.isNotEmpty()) {
                    showProgressDialog(R.string.l_notification_adding)
                }
            }
            else -> super.handleProgress(status)
        }
    }

    override fun handleLoading(status: Resource.Loading<PhotoOperation>) {
        when (status.value) {
            is PhotoOperation.RestorePhotos -> {
                // Both timelines are reloaded before the dialog closes and the screen navigates
                // away, so the target screen sees the newly added photos.
                PhotosHelper.reloadFamily()
                PhotosHelper.reloadBackend(PhotoManager.familyTimeline, false)
                hideProgressDialog()
                findNavController().navigate(R.id.action_add_to_photos_graph)
            }
            else -> super.handleLoading(status)
        }
    }
}
