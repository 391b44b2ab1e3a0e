/*
 * Pairs one file row with its attribute row; only filePath may be null.
 */
package com.evsatro.cloudikephotos.cleaner.data.entity

data class CleanerFileAndAttr(
    val filePrimaryKey: Long,
    val localId: Long,
    val filePath: String?,
    val attrPrimaryKey: Long,
    val mediaType: String,
    val size: Long,
    val checksum: String,
)
