/*
 * Collects a paging flow of photos while the lifecycle owner is started, adds separators to each
 * emitted PagingData and passes the result to the alternate photo list on the main thread.
 */
package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.PagingData
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

internal suspend fun PhotosHomeFragment.collectPhotosWhenStarted2(
    lifecycleOwner: LifecycleOwner, flow: Flow<PagingData<Any>>
) {
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // collectLatest cancels a still-running handler when newer PagingData arrives, so only the
        // latest snapshot reaches the list.
        flow.collectLatest { pagingData ->
            handlePhotosPagingData2(pagingData)
        }
    }
}

// Feeds the alternate photo list only while the alternate list mode is on.
private suspend fun PhotosHomeFragment.handlePhotosPagingData2(pagingData: PagingData<Any>) {
    if (getRootVM().isAltListMode()) {
        val photos = PhotosHelper.insertSeparators(pagingData)
        withContext(Dispatchers.Main) {
            // Only the list update moves to the main thread; separator insertion runs in the
            // collector's own context.
            updatePhotosListAlt(photos)
        }
    }
}
