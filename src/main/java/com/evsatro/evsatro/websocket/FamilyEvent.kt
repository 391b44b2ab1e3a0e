package com.evsatro.evsatro.websocket

sealed class FamilyWebSocketEvent : WebSocketEvent() {
    object FamilyUserJoined : FamilyWebSocketEvent()

    /**
     * familyProfileId is filled from the resource's shared_user_id and is null when absent.
     */
    data class FamilyCreated(
            val familyId: String,
            val familyProfileId: Long?,
    ) : FamilyWebSocketEvent()

    data class FamilyMemberRevoked(
            val revokedUserId: Long?,
    ) : FamilyWebSocketEvent()

    object FamilyDeleted : FamilyWebSocketEvent()
}
