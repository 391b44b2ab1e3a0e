/*
 * Models a file or folder entry returned by the server, mapped by Gson under snake_case keys. A
 * folder can list its children in content, each a nested FileMetadata of the same shape, so a
 * listing forms a tree. Optional nested groups carry the creating device and media extras:
 * thumbnail links at three sizes and a VGA video link, each group with its own status string.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * publicHash, the nested groups, mimeType and content default to null; every other property
 * defaults to zero, false or an empty string.
 */
data class FileMetadata (
    @SerializedName("path") var path: String = "",
    @SerializedName("folder") var isDirectory: Boolean = false,
    @SerializedName("icon") var iconType: String = "",
    @SerializedName("bytes") var size: Long = 0L,
    @SerializedName("created") var createdAt: Long = 0L,
    @SerializedName("modified") var modifiedAt: Long = 0L,
    @SerializedName("version") var version: Long = 0L,
    @SerializedName("public_hash") var publicHash: String? = null,
    @SerializedName("public_hash_created_time") var publicHashCreatedAt: Long = 0L,
    @SerializedName("deleted") var isDeleted: Boolean = false,
    @SerializedName("client_data") var clientData: ClientData? = null,
    @SerializedName("extradata") var extraData: ExtraData? = null,
    @SerializedName("mime_type") var mimeType: String? = null,
    @SerializedName("content") var content: List<FileMetadata>? = null
) {
    data class ClientData (
        @SerializedName("device_id") var deviceId: String? = null,
        @SerializedName("device_reference") var deviceRef: String? = null
    )

    data class ExtraData (
        @SerializedName("thumbnails") var thumbnails: Thumbnails? = null,
        @SerializedName("videos") var videos: Videos? = null
    )

    data class Link (
        @SerializedName("link") var link: String = ""
    )

    data class Thumbnails (
        @SerializedName("small") var small: Link? = null,
        @SerializedName("middle") var middle: Link? = null,
        @SerializedName("preview") var preview: Link? = null,
        @SerializedName("status") var status: String = ""
    )

    data class Videos (
        @SerializedName("vga") var vga: Link? = null,
        @SerializedName("status") var status: String = ""
    )

}
