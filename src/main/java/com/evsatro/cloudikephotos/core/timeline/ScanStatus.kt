/*
 * Holds the backend and local scan states, each as one of four Status values; createInitial sets
 * both to NOT_STARTED.
 */
package com.evsatro.cloudikephotos.core.timeline

data class ScanStatus(
    val backendScanStatus: Status,
    val localScanStatus: Status
) {

    enum class Status {
        NOT_STARTED,
        RUNNING,
        SUCCEEDED,
        FAILED
    }

    companion object {
        fun createInitial(): ScanStatus {
            return ScanStatus(
                backendScanStatus = Status.NOT_STARTED,
                localScanStatus = Status.NOT_STARTED
            )
        }
    }
}
