/*
 * A bottom sheet listing actions for the current photo selection. Callers assign the action
 * lambdas before showing it. onCreate reads the album mode, instance type and title from
 * arguments, and onCreateView chooses which rows appear from the selection in the shared
 * PhotosRootVM and from the family state flow. Each row tap runs its action through
 * dismissWithCallback; a row whose action is null does nothing and the sheet stays open.
 */
package com.evsatro.evsatro.ui.photos.timeline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.photos.PhotosNavFragment
import com.evsatro.evsatro.ui.photos.PhotosRootVM
import com.evsatro.evsatro.ui.photos.family.FamilyEvent
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper.PhotosInstanceType
import com.evsatro.evsatro.ui.utils.getTopFragment
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.vestel.cloud.R
import kotlin.LazyThreadSafetyMode

class TimelineActionSheet : BaseBottomSheetDialogFragment() {

    companion object

    var headerAction: (() -> Unit)? = null
    var deleteAction: (() -> Unit)? = null
    var shareAction: (() -> Unit)? = null
    var moveAction: (() -> Unit)? = null
    var addToAlbumAction: (() -> Unit)? = null
    var familyAlbumAction: (() -> Unit)? = null
    var familyPhotoAction: (() -> Unit)? = null

    private var albumMode: Boolean = false
    private var titleText: String? = null
    private var instanceType: PhotosInstanceType = PhotosInstanceType.PERSONAL

    /**
     * Resolved on every access; the activity's top fragment must be a PhotosNavFragment or the
     * cast throws.
     */
    private val photosNavFragment: PhotosNavFragment
        get() = requireActivity().supportFragmentManager.getTopFragment() as PhotosNavFragment
    /**
     * Scoped to PhotosNavFragment, so the sheet reads the same photoCache that holds the
     * selection; created on first use without synchronization, so it must be read on one thread.
     */
    private val photosVM: PhotosRootVM by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(photosNavFragment).get(PhotosRootVM::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        albumMode = arguments?.getBoolean("album_mode", false) ?: false
        // The instance type argument is required: if the arguments or that entry are missing, the
        // cast to a non-null type throws.
        instanceType = arguments?.getSerializable("photos_instance_type") as PhotosInstanceType
        titleText = arguments?.getString("title_text")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.sheet_photos_timeline, container, false).apply {
            // A non-empty title replaces the count. With no title and three cached photos, the
            // sheet shows "3" next to the plural label cut at its first space; with a title, the
            // label shows the title instead.
            findViewById<AppCompatTextView>(ViewIds.Id.selectedCountText).setVisible(titleText.isNullOrEmpty())
            if (findViewById<AppCompatTextView>(ViewIds.Id.selectedCountText).isVisible) {
                val count = photosVM.photoCache.size
                findViewById<AppCompatTextView>(ViewIds.Id.selectedCountText).text = count.toString()
                findViewById<AppCompatTextView>(ViewIds.Id.selectedLabelText).text =
                    this@TimelineActionSheet.resources.getQuantityString(
                        R.plurals.l_photos_selectedPhotos,
                        count,
                        count
                    ).substringBefore(" ")
            } else {
                findViewById<AppCompatTextView>(ViewIds.Id.selectedLabelText).text = titleText
            }
            findViewById<LinearLayoutCompat>(ViewIds.Id.headerItem).setOnClickListener {
                headerAction?.let { action -> dismissWithCallback(action) }
            }
            // The observer is tied to the view's lifecycle and runs again on each family state
            // change, so the family rows update while the sheet is open.
            PhotosHelper.familyStateFlow0.asLiveData().observe(viewLifecycleOwner) { fsm ->
                when (instanceType) {
                    PhotosInstanceType.PERSONAL -> {
                        findViewById<LinearLayoutCompat>(ViewIds.Id.familyPhotoItem).setVisible(false)
                        findViewById<LinearLayoutCompat>(ViewIds.Id.familyAlbumItem)
                            .setVisible(fsm is FamilyEvent.FamilyCreated)
                        findViewById<LinearLayoutCompat>(ViewIds.Id.familyAlbumItem).setOnClickListener {
                            familyAlbumAction?.let { action -> dismissWithCallback(action) }
                        }
                    }
                    PhotosInstanceType.FAMILY -> {
                        // For the family instance, a return to the Idle state closes the sheet
                        // instead of updating its rows.
                        if (fsm is FamilyEvent.Idle) dismiss()
                        else {
                            findViewById<LinearLayoutCompat>(ViewIds.Id.familyAlbumItem).setVisible(false)
                            findViewById<LinearLayoutCompat>(ViewIds.Id.familyPhotoItem).setVisible(true)
                            findViewById<LinearLayoutCompat>(ViewIds.Id.familyPhotoItem).setOnClickListener {
                                familyPhotoAction?.let { action -> dismissWithCallback(action) }
                            }
                        }
                    }
                }
            }
            findViewById<LinearLayoutCompat>(ViewIds.Id.addToAlbumItem).apply {
                // Add to album appears when at least one selected photo has a non-empty backendId;
                // an empty selection hides it.
                setVisible(photosVM.photoCache.values.any { p -> !p.backendId.isNullOrEmpty() })
                setOnClickListener { addToAlbumAction?.let { action -> dismissWithCallback(action) } }
            }
            findViewById<LinearLayoutCompat>(ViewIds.Id.moveItem).apply {
                // Move appears when some selected photo is neither DONE nor UPLOADING; a selection
                // where every photo is uploaded or uploading hides it.
                setVisible(photosVM.photoCache.values.any { p ->
                    p.uploadStatus != PhotoItem.UploadStatus.DONE &&
                            p.uploadStatus != PhotoItem.UploadStatus.UPLOADING
                })
                setOnClickListener { moveAction?.let { action -> dismissWithCallback(action) } }
            }
            findViewById<LinearLayoutCompat>(ViewIds.Id.shareItem).apply {
                // Share needs album mode and is hidden in full screen.
                setVisible(albumMode && !isFullScreen)
                setOnClickListener { shareAction?.let { action -> dismissWithCallback(action) } }
            }
            findViewById<LinearLayoutCompat>(ViewIds.Id.deleteItem).apply {
                // Delete is offered in every mode except full screen.
                setVisible(!isFullScreen)
                setOnClickListener { deleteAction?.let { action -> dismissWithCallback(action) } }
            }
        }
        return v
    }
}
