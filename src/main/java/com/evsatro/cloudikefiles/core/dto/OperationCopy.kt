/*
 * Serializable record of copying the item at path to destination.
 */
package com.evsatro.cloudikefiles.core.dto

class OperationCopy(
    val path: String,
    val destination: String
) : OperationBase() {
    /**
     * Only path and destination count for equality and hash. The inherited isDone and error never
     * affect comparison or set membership.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OperationCopy) return false

        if (path != other.path) return false
        if (destination != other.destination) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + destination.hashCode()
        return result
    }

    override fun toString(): String {
        return "OperationCopy(path=$path, destination=$destination)"
    }

}
