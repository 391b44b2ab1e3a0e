/*
 * Builds the comparators that FileTreeBrowser.Sort uses to order directory listings. Each getter
 * returns a new lambda that delegates to a private compare method. Every keyed compare method
 * first calls compareDirectoriesFirst, so directories come before files, and compares its own
 * field only when both items are of the same kind.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.core.dto.FileItem

public object SortComparators {
    public fun getNameComparator(): Comparator<FileItem> {
        return Comparator { item1, item2 -> compareByName(item1, item2) }
    }

    public fun getTypeComparator(): Comparator<FileItem> {
        return Comparator { item1, item2 -> compareByType(item1, item2) }
    }

    public fun getModifiedDescComparator(): Comparator<FileItem> {
        return Comparator { item1, item2 -> compareByModifiedDesc(item1, item2) }
    }

    public fun getSizeDescComparator(): Comparator<FileItem> {
        return Comparator { item1, item2 -> compareBySizeDesc(item1, item2) }
    }

    public fun getCreatedAscComparator(): Comparator<FileItem> {
        return Comparator { item1, item2 -> compareByCreatedAsc(item1, item2) }
    }

    public fun getCreatedDescComparator(): Comparator<FileItem> {
        return Comparator { item1, item2 -> compareByCreatedDesc(item1, item2) }
    }

    public fun getUnsortedComparator(): Comparator<FileItem> {
        // Every pair compares equal, and sortedWith is stable, so the list keeps its original
        // order.
        return Comparator { _, _ -> 0 }
    }

    private fun compareByName(item1: FileItem, item2: FileItem): Int {
        val dirFirstResult: Int = compareDirectoriesFirst(item1, item2)
        if (dirFirstResult != 0) return dirFirstResult
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase
        // code points are lower.
        return item1.name.compareTo(item2.name)
    }

    private fun compareByType(item1: FileItem, item2: FileItem): Int {
        val dirFirstResult: Int = compareDirectoriesFirst(item1, item2)
        if (dirFirstResult != 0) return dirFirstResult
        return item1.iconType.compareTo(item2.iconType)
    }

    private fun compareByModifiedDesc(item1: FileItem, item2: FileItem): Int {
        val dirFirstResult: Int = compareDirectoriesFirst(item1, item2)
        if (dirFirstResult != 0) return dirFirstResult
        // The arguments are swapped to give descending order, so modifiedAt 200 sorts before 100.
        return item2.modifiedAt.compareTo(item1.modifiedAt)
    }

    private fun compareBySizeDesc(item1: FileItem, item2: FileItem): Int {
        val dirFirstResult: Int = compareDirectoriesFirst(item1, item2)
        if (dirFirstResult != 0) return dirFirstResult
        return item2.size.compareTo(item1.size)
    }

    private fun compareByCreatedAsc(item1: FileItem, item2: FileItem): Int {
        val dirFirstResult: Int = compareDirectoriesFirst(item1, item2)
        if (dirFirstResult != 0) return dirFirstResult
        return item1.createdAt.compareTo(item2.createdAt)
    }

    private fun compareByCreatedDesc(item1: FileItem, item2: FileItem): Int {
        val dirFirstResult: Int = compareDirectoriesFirst(item1, item2)
        if (dirFirstResult != 0) return dirFirstResult
        return item2.createdAt.compareTo(item1.createdAt)
    }

    private fun compareDirectoriesFirst(item1: FileItem, item2: FileItem): Int {
        // Returns 0 when both items are directories or both are files, so the caller falls through
        // to its own key.
        if (item1.isDirectory && item2.isDirectory ||
            !item1.isDirectory && !item2.isDirectory
        ) {
            return 0
        }
        // For a mixed pair, (directory, file) gives -1 and (file, directory) gives 1, which puts
        // the directory first either way.
        return if (item1.isDirectory && !item2.isDirectory) -1 else 1
    }
}
