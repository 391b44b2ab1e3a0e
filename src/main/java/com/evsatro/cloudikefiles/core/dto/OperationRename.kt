/*
 * Serializable record of renaming the item at path to newName.
 */
package com.evsatro.cloudikefiles.core.dto

class OperationRename(
    val path: String,
    val newName: String
) : OperationBase() {

    /**
     * Only path and newName count for equality and hash. The inherited isDone and error never
     * affect comparison or set membership.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OperationRename) return false

        if (path != other.path) return false
        if (newName != other.newName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + newName.hashCode()
        return result
    }

    override fun toString(): String {
        return "OperationRename(path=$path, newName=$newName)"
    }

}
