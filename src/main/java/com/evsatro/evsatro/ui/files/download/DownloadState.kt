/*
 * Models a download as one of three states: a progress value, the finished file item, or the
 * failure that stopped it.
 */
package com.evsatro.evsatro.ui.files.download

import com.evsatro.cloudikefiles.core.dto.FileItem

sealed class DownloadState {
    data class InProgress (val progress: Float): DownloadState()
    data class Success(val fileItem: FileItem): DownloadState()
    data class Failed(val throwable: Throwable): DownloadState()
}
