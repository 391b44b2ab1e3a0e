package com.evsatro.cloudikephotos.network.model

import com.google.gson.annotations.SerializedName

/** The local file's path and times, sent with a proxy upload as its client data. */
data class ModifyData(
    @SerializedName("device_reference") val path: String,
    @SerializedName("modified") val modifiedAt: Long,
    @SerializedName("created") val addedAt: Long,
)
