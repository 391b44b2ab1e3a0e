/*
 * Pairs a photo row, keyed by backendId, with its attribute row.
 */
package com.evsatro.cloudikephotos.cleaner.data.entity

data class CleanerPhotoAndAttr(
    val photoPrimaryKey: Long,
    val backendId: String,
    val filePath: String?,
    val attrPrimaryKey: Long,
)
