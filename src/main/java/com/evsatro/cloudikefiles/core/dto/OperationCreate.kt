/*
 * Serializable record of creating an item at path.
 */
package com.evsatro.cloudikefiles.core.dto

class OperationCreate(
    val path: String
) : OperationBase() {

    /**
     * Equal when the paths match. The inherited isDone and error are ignored, and hashCode is just
     * the path's hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OperationCreate) return false

        if (path != other.path) return false

        return true
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    override fun toString(): String {
        return "OperationCreate(path=$path)"
    }

}
