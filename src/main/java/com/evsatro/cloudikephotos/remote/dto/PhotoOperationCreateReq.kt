/*
 * Gson request body that names an action and its source ids; sourcesType is "item" unless given.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class PhotoOperationCreateReq(
    @SerializedName("action") val action: String,
    @SerializedName("sources") val sources: List<String>,
    @SerializedName("sources_type") val sourcesType: String = "item",
) {
    companion object
}
