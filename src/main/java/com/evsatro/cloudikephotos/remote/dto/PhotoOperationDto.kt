/*
 * Gson model of a photo operation as the server reports it: its id, created and updated times,
 * action and state, an optional overall result, and optional per-source outputs.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class PhotoOperationDto(
    @SerializedName("id") val id: String,
    @SerializedName("created") val createdAt: Long,
    @SerializedName("updated") val updatedAt: Long,
    @SerializedName("action") val action: String,
    @SerializedName("state") val state: String,
    @SerializedName("result") val result: Result?,
    @SerializedName("output") val outputs: List<Output>?,
) {
    /**
     * Overall result of the operation; it is nullable on the parent, so callers must allow for it
     * being absent.
     */
    data class Result(
        @SerializedName("code") val code: String,
        @SerializedName("status") val status: Int,
    )

    /**
     * Outcome for one source; extractItemIds keeps only entries with status 200 and a non-empty
     * detail item id.
     */
    data class Output(
        @SerializedName("code") val code: String,
        @SerializedName("status") val status: Int,
        @SerializedName("detail") val detail: Detail?,
    ) {
        data class Detail(
            @SerializedName("item_id") val itemId: String,
        )
    }
}
