/*
 * Collects a paging flow while the lifecycle owner is started and hands each PagingData unchanged
 * to the fragment on the main thread, with no separators added and no list-mode check.
 */
package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.PagingData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

internal suspend fun PhotosHomeFragment.collectPhotosWhenStarted3(
    lifecycleOwner: LifecycleOwner, flow: Flow<PagingData<Any>>
) {
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // A newer emission cancels any pending hand-off of the previous one.
        flow.collectLatest { pagingData ->
            handlePhotosPagingData3(pagingData)
        }
    }
}

private suspend fun PhotosHomeFragment.handlePhotosPagingData3(pagingData: PagingData<Any>) {
    // The main-thread switch wraps only the update call, since the flow itself may emit on another
    // dispatcher.
    withContext(Dispatchers.Main) {
        updatePhotosPaging(pagingData)
    }
}
