/*
 * Read-only snapshot of one download's state for a source path: fractional progress, done and
 * cancelled flags, an optional error and the count of files left. Its hand-written equals,
 * hashCode and toString give it value semantics like a data class.
 */
package com.evsatro.cloudikefiles.core.download.event

class DownloaderEvent(
    val sourcePath: String,
    val progress: Float,
    val isDone: Boolean,
    val isCancelled: Boolean,
    val error: Throwable?,
    val filesLeft: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloaderEvent) return false
        if (sourcePath != other.sourcePath) return false
        // Float.compareTo treats NaN as equal to itself and 0.0 and -0.0 as different, which
        // matches Float.hashCode, so equal events always hash alike.
        if (progress.compareTo(other.progress) != 0) return false
        if (isDone != other.isDone) return false
        if (isCancelled != other.isCancelled) return false
        if (error != other.error) return false
        if (filesLeft != other.filesLeft) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sourcePath.hashCode()
        result = 31 * result + progress.hashCode()
        result = 31 * result + (if (isDone) 1 else 0)
        result = 31 * result + (if (isCancelled) 1 else 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + filesLeft
        return result
    }

    override fun toString(): String {
        return "DownloaderEvent(sourcePath=$sourcePath, progress=$progress, isDone=$isDone, isCancelled=$isCancelled, error=$error, filesLeft=$filesLeft)"
    }
}
