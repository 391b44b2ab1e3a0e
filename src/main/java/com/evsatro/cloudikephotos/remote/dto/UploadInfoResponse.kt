package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

/** The state of a resumable upload that the server already holds whole. */
data class UploadInfoResponse(
    @SerializedName("client_data") val clientData: ClientData = ClientData(),
) {
    data class ClientData(
        @SerializedName("media_item") val mediaItem: MediaItemDto = MediaItemDto()
    )
}
