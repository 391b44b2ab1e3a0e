/*
 * Server reply describing a stored file: download URL and HTTP method, path, version, size,
 * checksum, timestamps and a deleted flag.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * Each property defaults to zero, false or an empty string.
 */
data class FileGetResponse (
    @SerializedName("url") var downloadUrl: String = "",
    @SerializedName("path") var path: String = "",
    @SerializedName("method") var method: String = "",
    @SerializedName("version") var version: Long = 0L,
    @SerializedName("size") var size: Long = 0L,
    @SerializedName("checksum") var checkSum: String = "",
    @SerializedName("created") var createdAt: Long = 0L,
    @SerializedName("modified") var modifiedAt: Long = 0L,
    @SerializedName("deleted") var isDeleted: Boolean = false
)
