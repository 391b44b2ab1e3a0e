/*
 * Collects a paging flow of photos while the lifecycle owner is started, adds separators to each
 * emitted PagingData and passes the result to the regular photo list on the main thread.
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

internal suspend fun PhotosHomeFragment.collectPhotosWhenStarted1(
    lifecycleOwner: LifecycleOwner, flow: Flow<PagingData<Any>>
) {
    // The block starts each time the owner reaches STARTED and is cancelled when it drops below,
    // so nothing is collected in the background.
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        flow.collectLatest { pagingData ->
            handlePhotosPagingData1(pagingData)
        }
    }
}

// Feeds the regular photo list only while the alternate list mode is off.
private suspend fun PhotosHomeFragment.handlePhotosPagingData1(pagingData: PagingData<Any>) {
    // The mode is read once per emission, so a later mode switch only takes effect with the next
    // PagingData.
    if (!getRootVM().isAltListMode()) {
        val photos = PhotosHelper.insertSeparators(pagingData)
        withContext(Dispatchers.Main) {
            updatePhotosList(photos)
        }
    }
}
