/*
 * Bottom sheet offering actions for one or more selected albums. It is configured through fragment
 * arguments that are read in onCreate and applied in onCreateView. The header shows either the
 * selected count with a pluralised label or, when a title argument is given, that title. The
 * caller assigns firstAction and secondAction, and tapping a row passes the matching one to
 * dismissWithCallback. In family mode the sheet also watches the shared family state and closes
 * itself when it turns idle.
 */
package com.evsatro.evsatro.ui.photos.albums

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.asLiveData
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.ui.BaseBottomSheetDialogFragment
import com.evsatro.evsatro.ui.photos.family.FamilyEvent
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper.PhotosInstanceType
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.vestel.cloud.R

class AlbumsActionSheet : BaseBottomSheetDialogFragment() {

    companion object {
        private const val KEY_SINGLE_ALBUM_ITEM = "single_album_item"
        private const val KEY_SELECTED_COUNT = "albums_selected_count"
        private const val KEY_ALBUM_TITLE = "album_title"
    }

    private var singleAlbumItem: AlbumItem? = null
    private var selectedCount: Int = 1
    private var albumTitle: String? = null

    private var instanceType: PhotosInstanceType = PhotosInstanceType.PERSONAL

    var firstAction: (() -> Unit)? = null
    var secondAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        singleAlbumItem = arguments?.getParcelable(KEY_SINGLE_ALBUM_ITEM)
        // Missing arguments fall back to a count of 1, which is also the only count that lets the
        // first action appear.
        selectedCount = arguments?.getInt(KEY_SELECTED_COUNT, 1) ?: 1
        albumTitle = arguments?.getString(KEY_ALBUM_TITLE, null)
        // Read under a literal key with a safe cast, so an absent or non-matching value means
        // personal mode.
        instanceType = arguments?.get("albums_instance_type") as? PhotosInstanceType
            ?: PhotosInstanceType.PERSONAL
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.sheet_photos_albums, container, false)
        // The count view is shown only when no title was given, and its visibility then picks
        // which header text is used.
        v.findViewById<AppCompatTextView>(ViewIds.tv_selected_count)
            .setVisible(albumTitle.isNullOrEmpty())
        if (v.findViewById<AppCompatTextView>(ViewIds.tv_selected_count).isVisible) {
            v.findViewById<AppCompatTextView>(ViewIds.tv_selected_count).text = "$selectedCount"
            // Keeps only the text before the first space of the formatted plural, or the whole
            // string if it has none; the number itself goes in the separate count view.
            v.findViewById<AppCompatTextView>(ViewIds.tv_sheet_title).text =
                resources.getQuantityString(
                    R.plurals.l_albums_selectedAlbumsFormat,
                    selectedCount,
                    selectedCount
                )
                    .substringBefore(" ")
        } else {
            v.findViewById<AppCompatTextView>(ViewIds.tv_sheet_title).text = albumTitle
        }
        // The first action is offered only for a single album with a non-empty shared link; its
        // click listener is attached even when the row is hidden.
        v.findViewById<LinearLayoutCompat>(ViewIds.layout_first_action)
            .setVisible(
                selectedCount == 1 && !singleAlbumItem?.sharedLink.isNullOrEmpty()
            )
        v.findViewById<LinearLayoutCompat>(ViewIds.layout_first_action).setOnClickListener { handleFirstAction() }
        v.findViewById<LinearLayoutCompat>(ViewIds.layout_second_action)
            .setOnClickListener { handleSecondAction() }

        if (instanceType == PhotosInstanceType.FAMILY) {
            // Observed with the view lifecycle owner, so updates stop once the view is destroyed.
            PhotosHelper.familyStateFlow0.asLiveData().observe(viewLifecycleOwner) { state ->
                onFamilyStateChanged(state)
            }
        }

        return v
    }

    // Closes the sheet once the family state becomes idle
    private fun onFamilyStateChanged (state: FamilyEvent) {
        if (state is FamilyEvent.Idle) dismiss()
    }

    private fun handleFirstAction() {
        // If the caller never assigned this action, the tap does nothing and the sheet stays open.
        firstAction?.let { dismissWithCallback(it) }
    }

    private fun handleSecondAction() {
        secondAction?.let { dismissWithCallback(it) }
    }
}
