/*
 * Pairs a folder's display name with its path; either may be null.
 */
package com.evsatro.evsatro.ui.files.utils

data class FolderData(
    val name: String?,
    val path: String?
)
