/*
 * Holds one album's stored fields as read-only values: cover, timestamps, description, photo
 * count, photo date range and sharing state.
 */
package com.evsatro.cloudikephotos.core.data.entity

/**
 * Every parameter has a default, so the JVM class also gets a no-argument constructor; isExist
 * starts true.
 */
data class AlbumEntity(
    val id: String = "",
    val coverId: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val description: String? = null,
    val descriptionLower: String? = null,
    val type: String = "",
    val photoCount: Int = 0,
    val firstPhotoCreatedAt: Long = 0,
    val lastPhotoCreatedAt: Long = 0,
    val sharedHash: String? = null,
    val isSharedForEdit: Boolean = false,
    val sharedLink: String? = null,
    val isExist: Boolean = true
)
