/*
 * Maps the device_reference, created, modified and checksum JSON keys to properties; of these,
 * only checksum has a default and is nullable.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class ClientDataDto(
    @SerializedName("device_reference") val deviceReference: String,
    @SerializedName("created") val createdAt: Long,
    @SerializedName("modified") val modifiedAt: Long,
    @SerializedName("checksum") val checksum: String? = null,
)
