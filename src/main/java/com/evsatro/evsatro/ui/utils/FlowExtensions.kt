package com.evsatro.evsatro.ui.utils

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Collects the flow while the owner is at least STARTED (stopping below it and starting again on
 * the next start); a newer value cancels the action still running for the previous one.
 */
fun <T> Flow<T>.collectLatestWhenStarted(owner: LifecycleOwner, action: suspend (T) -> Unit) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectLatest(action)
        }
    }
}

/** Whether the view is shown (VISIBLE); false for a missing view. */
fun View?.isVisible(): Boolean = this?.visibility == View.VISIBLE
