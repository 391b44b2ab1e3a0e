/*
 * Contract for handing uploader ids a media role and releasing it afterwards.
 */
package com.evsatro.cloudikephotos.core.upload.role

interface RoleDesignator {

    enum class Role {
        ALL_MEDIA,
        PHOTOS_THEN_VIDEOS,
        PHOTOS_ONLY
    }

    fun getRole(id: Int): Role
    fun clearRole(id: Int)
}
