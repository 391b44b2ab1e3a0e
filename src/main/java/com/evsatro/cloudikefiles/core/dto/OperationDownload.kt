/*
 * Serializable record of a download of path together with its fractional progress.
 */
package com.evsatro.cloudikefiles.core.dto

class OperationDownload(
    val path: String,
    val progress: Float
) : OperationBase() {

    /**
     * Path and progress both decide equality, so one path at two progress values gives two
     * distinct records. isDone and error are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OperationDownload) return false

        if (path != other.path) return false
        // compareTo makes NaN equal to itself, in line with Float.hashCode.
        if (progress.compareTo(other.progress) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + progress.hashCode()
        return result
    }

    override fun toString(): String {
        return "OperationDownload(path=$path, progress=$progress)"
    }

}
