/*
 * Progress snapshot for a batch download; downloadedCount counts the targets held by whichever
 * DownloadedTargets subtype is present.
 */
package com.evsatro.cloudikephotos.core.download

data class DownloadStatus(
    val totalPhotoCount: Int,
    val currentPhotoProgress: Float,
    val downloadedTargets: DownloadedTargets,
) {
    val downloadedCount: Int
        get() = when (downloadedTargets) {
            is UriStatus -> {
                downloadedTargets.targets.count()
            }
            is FileTargets -> {
                downloadedTargets.targets.count()
            }
        }
}
