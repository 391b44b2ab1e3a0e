package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanController
import io.reactivex.disposables.CompositeDisposable

/**
 * The trash of one space. Its items are enumerated by the backend scans that it shares with the
 * timeline of the same space.
 */
class TrashTimeline(
    private val isFamily: Boolean,
    private val scanController: BackendScanController
) {
    /** Trash work in progress; stop() cancels it. */
    class InProgress {
        private val disposables = CompositeDisposable()

        fun stop() = disposables.clear()
    }

    val cbInProgress = InProgress()

    /** Cancels the backend scan that enumerates the trash. */
    fun release() = scanController.cancel()
}
