/*
 * Gson model of the photo storage summary: update markers for items and trash as strings, total
 * storage size, image, video and trash counts with their sizes, and optional links.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class PhotosSummaryDto(
    @SerializedName("items_updated") val itemsUpdatedAt: String,
    @SerializedName("trash_items_updated") val trashUpdatedAt: String,
    @SerializedName("storage_size") val storageSize: Long,
    @SerializedName("images_count") val imageCount: Int,
    @SerializedName("images_size") val totalImageSize: Long,
    @SerializedName("videos_count") val videoCount: Int,
    @SerializedName("videos_size") val totalVideoSize: Long,
    @SerializedName("trash_count") val trashCount: Int,
    @SerializedName("trash_size") val totalTrashSize: Long,
    @SerializedName("_links") val links: Links?,
) {
    /**
     * uploadItem defaults to null, so Links() builds an instance with no upload link.
     */
    data class Links(
        @SerializedName("upload_item") val uploadItem: LinkDto? = null,
    )
}
