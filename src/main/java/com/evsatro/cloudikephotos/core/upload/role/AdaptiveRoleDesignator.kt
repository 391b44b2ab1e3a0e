/*
 * Hands each uploader id a role that decides which media it takes, and keeps the roles in a map
 * until clearRole removes them. Each getRole call recomputes the role from the current upload
 * config and the roles the other ids hold. Both methods run under the object's monitor, so
 * counting and updating never interleave.
 */
package com.evsatro.cloudikephotos.core.upload.role

import com.evsatro.cloudikephotos.core.upload.UploadConfig
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import kotlin.random.Random

internal class AdaptiveRoleDesignator(
    private val configSubject: BehaviorSubject<UploadConfig>
): RoleDesignator {

    /**
     * Seeded from the clock on first use.
     */
    private val random: Random by lazy { Random(Date().time) }
    private val roleMap = mutableMapOf<Int, RoleDesignator.Role>()

    @Synchronized
    override fun getRole(id: Int): RoleDesignator.Role {
        // This count includes this id's own previous role. That is why the next check also accepts
        // assigned == 1 when that one entry is this id.
        val assigned = roleMap.values.count { it == RoleDesignator.Role.ALL_MEDIA }
        val prev = roleMap[id]

        // Reads the subject's current value, so getRole throws if no config has been emitted yet.
        val isVideoUploadEnabled = configSubject.value!!.videoUploadEnabled
        val videoUploadPriority = configSubject.value!!.videoUploadPriority
        // One uploader always handles all media; the others get it with probability videoUploadPriority
        val role = if (!isVideoUploadEnabled) {
            RoleDesignator.Role.PHOTOS_ONLY
        } else {
            if (assigned == 0 || (assigned == 1 && prev == RoleDesignator.Role.ALL_MEDIA)) {
                RoleDesignator.Role.ALL_MEDIA
            } else {
                // Example with priority 0: id 1 holds ALL_MEDIA and id 2 asks. Then assigned is 1
                // and prev is null, so id 2 gets PHOTOS_THEN_VIDEOS without a random draw.
                if (videoUploadPriority == 0f && assigned == 1 && prev != RoleDesignator.Role.ALL_MEDIA) {
                    RoleDesignator.Role.PHOTOS_THEN_VIDEOS
                } else {
                    // nextFloat lies in [0, 1), so priority 0.3 gives ALL_MEDIA about 30% of the
                    // time and priority 1 always gives it.
                    if (random.nextFloat() <= videoUploadPriority) RoleDesignator.Role.ALL_MEDIA
                    else RoleDesignator.Role.PHOTOS_THEN_VIDEOS
                }
            }
        }
        roleMap[id] = role
        return role
    }

    @Synchronized
    override fun clearRole(id: Int) {
        roleMap.remove(id)
    }

}
