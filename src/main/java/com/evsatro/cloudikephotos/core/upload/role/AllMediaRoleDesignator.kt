/*
 * Gives every id ALL_MEDIA and keeps no state, so clearing does nothing.
 */
package com.evsatro.cloudikephotos.core.upload.role

internal class AllMediaRoleDesignator: RoleDesignator {

    override fun getRole(id: Int): RoleDesignator.Role {
        return RoleDesignator.Role.ALL_MEDIA
    }

    override fun clearRole(id: Int) {}

}
