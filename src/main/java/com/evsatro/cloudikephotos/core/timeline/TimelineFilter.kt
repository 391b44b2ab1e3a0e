/*
 * Combines an upload-status filter and a media-type filter, each of which has NOT_SET as its third
 * value. createDefault sets both to NOT_SET, and the extension functions in TimelineFilterKt read
 * these fields.
 */
package com.evsatro.cloudikephotos.core.timeline

data class TimelineFilter(
    val byUploadStatus: ByUploadStatus,
    val byMediaType: ByMediaType
) {
    enum class ByUploadStatus {
        UPLOADED,
        NOT_UPLOADED,
        NOT_SET
    }

    enum class ByMediaType {
        PHOTOS,
        VIDEOS,
        NOT_SET
    }

    companion object {
        fun createDefault(): TimelineFilter {
            return TimelineFilter(
                byUploadStatus = ByUploadStatus.NOT_SET,
                byMediaType = ByMediaType.NOT_SET
            )
        }
    }
}
