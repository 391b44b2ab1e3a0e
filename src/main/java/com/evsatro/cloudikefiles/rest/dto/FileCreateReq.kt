/*
 * Gson body for a file-creation request: target path, overwrite flag, optional version,
 * timestamps, size and device identity.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * isMultipart is true unless the caller passes false; version and deviceReference may be null.
 */
data class FileCreateRequest (
    @SerializedName("path") val path: String,
    @SerializedName("overwrite") val overwrite: Boolean,
    @SerializedName("version") val version: Long?,
    @SerializedName("created") val createdAt: Long,
    @SerializedName("modified") val modifiedAt: Long,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_reference") val deviceReference: String?,
    @SerializedName("size") val size: Long,
    @SerializedName("multipart") val isMultipart: Boolean = true
)
