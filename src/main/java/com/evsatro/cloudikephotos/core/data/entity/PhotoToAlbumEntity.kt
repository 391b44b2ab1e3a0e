/*
 * Links a photo id to an album id. Every field has a default, and isExist defaults to true.
 */
package com.evsatro.cloudikephotos.core.data.entity

data class PhotoToAlbumEntity(
    val photoId: String = "",
    val albumId: String = "",
    val isExist: Boolean = true,
)
