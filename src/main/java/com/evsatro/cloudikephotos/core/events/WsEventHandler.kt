/*
 * Dispatches JSON events by their "type" field. The four family membership events start a family
 * sync, family_deleted clears the family, and storage_info updates the user's quota. Every event
 * is logged, but none is acted on while PhotoManager is not prepared.
 */
package com.evsatro.cloudikephotos.core.events

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.logging.Logger
import org.json.JSONObject

object WsEventHandler {

    fun handleEvent(event: JSONObject) {
        Logger.getDefaultLogger().info("PhWsEventHandler", "Event received $event")
        // getString throws when the event has no type, so such an event fails before the readiness
        // check.
        val type = event.getString("type")
        Logger.getDefaultLogger().info("PhWsEventHandler", "Event received of type '$type'")
        if (!PhotoManager.isPrepared) {
            Logger.getDefaultLogger().warn("PhWsEventHandler", "PhotoManager is not prepared to work")
            return
        }
        // Types not listed here are logged and otherwise ignored.
        when (type) {
            "family_user_joined" -> PhotoManager.familyManager.syncFamily()
            "family_member_revoked" -> PhotoManager.familyManager.syncFamily()
            "family_member_left" -> PhotoManager.familyManager.syncFamily()
            "family_created" -> PhotoManager.familyManager.syncFamily()
            "family_deleted" -> PhotoManager.familyManager.clearFamily()
            "storage_info" -> {
                val info = parseStorageInfo(event)
                if (info != null) {
                    PhotoManager.userManager.updateQuota(info.quotaSize, info.occupiedSpace)
                    // A fresh quota always resets the low cloud storage flag to false.
                    PhotoManager.uploadController.lowCloudStorage.onNext(false)
                }
            }
        }
    }

    /**
     * A missing or non-numeric field returns null, so that storage_info event is skipped.
     */
    private fun parseStorageInfo(event: JSONObject) = try {
        QuotaAndOccupiedSpace(
            event.getLong("quota_size"),
            event.getLong("home_storage_size")
        )
    } catch (ex: Exception) {
        null
    }

    private data class QuotaAndOccupiedSpace(
        val quotaSize: Long,
        val occupiedSpace: Long
    )
}
