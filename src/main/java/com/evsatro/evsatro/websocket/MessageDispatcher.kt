/*
 * Parses a websocket payload as a JSON array of messages and routes each one by its group as it is
 * met. Fs messages go to the file manager's handler, and photos and family messages go to the
 * photo manager's handler. Album and family messages are also remembered, and after the loop only
 * the last of them becomes a typed event for WebSocketManager. A 401 error logs the user out and
 * ends the whole batch.
 */
package com.evsatro.evsatro.websocket

import com.evsatro.evsatro.App
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.logging.Logger
import org.json.JSONArray
import org.json.JSONObject

class MessageDispatcher {

    companion object {
        const val TAG = "MessageDispatcher"

        const val GROUP_FS = "fs"
        const val GROUP_FAMILY = "family"
        const val GROUP_PHOTOS = "photos"

        const val FS_TYPE_STORAGE_INFO = "storage_info"

        const val FAMILY_TYPE_USER_JOINED = "family_user_joined"
        const val FAMILY_TYPE_CREATED = "family_created"
        const val FAMILY_TYPE_MEMBER_REVOKED = "family_member_revoked"
        const val FAMILY_TYPE_DELETED = "family_deleted"
    }

    fun dispatch(msgContent: String) {
        // A payload that is not a JSON array is logged and treated as empty, so nothing is
        // dispatched.
        try {
            JSONArray(msgContent)
        } catch (e: Exception) {
            Logger.getDefaultLogger().debug(TAG, "Error parsing message", e)
            JSONArray()
        }
            .let { (0 until it.length()).asSequence().map { index -> it.getJSONObject(index) } }
            .let {
                // Only the last album or family message of the batch is forwarded as an event
                var lastEvent: JSONObject? = null
                forEach@ for (jso in it) {

                    if (jso.has("_error")) {
                        // Only status 401 is acted on; for other statuses the message is still
                        // routed if it has a group and a type.
                        when (jso.getJSONObject("_error").getInt("status")) {
                            401 -> {
                                App.getInstance().logout()
                                Logger.getDefaultLogger().debug(TAG, "Unauthorized. Logging out")
                                // Returning from dispatch drops the rest of the batch and the
                                // remembered last event.
                                return
                            }

                            else -> {}
                        }
                    }

                    if (!jso.has("group") || !jso.has("type")) continue@forEach

                    val group = jso.getString("group")
                    val type = jso.getString("type")
                    when (group) {
                        GROUP_FS -> {
                            when (type) {
                                FS_TYPE_STORAGE_INFO -> {
                                    // Quota and used size arrive as strings; a non-numeric value
                                    // throws NumberFormatException out of dispatch.
                                    val quota = jso.getString("quota_size").toLong()
                                    val homeStorageSize = jso.getString("home_storage_size").toLong()
                                    // Example: quota 100 with home storage 40 clears the flag; 100
                                    // or more leaves it as it was, and this code never sets it.
                                    if (homeStorageSize < quota) {
                                        PreferencesStore.autoQuotaExceeded = false
                                    }
                                    PhotoManager.wsEventHandler.handleEvent(jso)
                                }

                                else -> Unit
                            }
                            // Every fs message, storage_info included, reaches the file handler.
                            FileManager.wsEventHandler.handleEvent(jso)
                        }

                        GROUP_PHOTOS -> {
                            when (type) {
                                "photos_album_changed",
                                "photos_album_created",
                                "photos_album_deleted",
                                "photos_album_operation_done" -> lastEvent = jso
                            }
                            PhotoManager.wsEventHandler.handleEvent(jso)
                        }

                        GROUP_FAMILY -> {
                            // The family group also accepts album types and family_member_left;
                            // family_member_left is remembered but maps to no typed event below,
                            // so if it comes last nothing is emitted.
                            when (type) {
                                FAMILY_TYPE_USER_JOINED,
                                FAMILY_TYPE_CREATED,
                                FAMILY_TYPE_MEMBER_REVOKED,
                                FAMILY_TYPE_DELETED,
                                "photos_album_changed",
                                "photos_album_created",
                                "photos_album_deleted",
                                "family_member_left",
                                "photos_album_operation_done" -> lastEvent = jso
                            }
                            PhotoManager.wsEventHandler.handleEvent(jso)
                        }
                    }
                }
                // Null when no album or family message arrived, which skips the block below.
                lastEvent
            }
            ?.let {
                // Example: with photos_album_created followed by family_user_joined in one batch,
                // only FamilyUserJoined is emitted.
                val group = it.getString("group")
                val type = it.getString("type")

                val familyId = when {
                    it.has("family_id") -> it.getString("family_id")
                    else -> null
                }

                // Every remembered message needs a resource object, even types that read none of
                // its fields, or getJSONObject throws.
                val resource = it.getJSONObject("resource")
                val userId = when {
                    resource.has("user_id") -> resource.getLong("user_id")
                    else -> null
                }

                // For family_created, shared_user_id becomes the event's familyProfileId.
                val sharedUserId = when {
                    resource.has("shared_user_id") -> resource.getLong("shared_user_id")
                    else -> null
                }

                val resourceId = when {
                    resource.has("id") -> resource.getString("id")
                    else -> null
                }

                when (type) {
                    FAMILY_TYPE_USER_JOINED -> {
                        WebSocketManager.handleEvent(FamilyEvent.FamilyUserJoined)
                    }

                    FAMILY_TYPE_CREATED -> {
                        // familyId!! throws if a family_created message lacks family_id.
                        WebSocketManager.handleEvent(FamilyEvent.FamilyCreated(familyId!!, sharedUserId))
                    }

                    FAMILY_TYPE_MEMBER_REVOKED -> {
                        WebSocketManager.handleEvent(FamilyEvent.FamilyMemberRevoked(userId))
                    }

                    FAMILY_TYPE_DELETED -> {
                        WebSocketManager.handleEvent(FamilyEvent.FamilyDeleted)
                    }

                    "photos_album_changed" -> {
                        // Album events carry the message's own group, so an album message from the
                        // family group keeps the group family.
                        WebSocketManager.handleEvent(AlbumChanged(group, resourceId!!))
                    }

                    "photos_album_created" -> {
                        WebSocketManager.handleEvent(AlbumCreated(group, resourceId!!))
                    }

                    "photos_album_deleted" -> {
                        WebSocketManager.handleEvent(AlbumDeleted(group, resourceId!!))
                    }

                    "photos_album_operation_done" -> {
                        WebSocketManager.handleEvent(AlbumOperationDone(group, resourceId!!))
                    }

                    else -> Unit
                }
            }
    }
}
