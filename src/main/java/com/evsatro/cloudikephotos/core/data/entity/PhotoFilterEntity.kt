/*
 * Pairs an id with two nullable photo filter criteria.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class PhotoFilterEntity(
    val autoId: Long,
    val isUploaded: Boolean?,
    val mediaType: String?,
)
