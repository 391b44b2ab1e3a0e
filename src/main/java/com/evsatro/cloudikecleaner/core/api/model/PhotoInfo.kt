/*
 * Gson model of the photo summary that getPhotoInfo returns: counts and sizes for images, videos
 * and trash, the items_updated and trash_items_updated values, storage_size, and a nested Links
 * object of named LinkDto entries.
 */
package com.evsatro.cloudikecleaner.core.api.model

import com.google.gson.annotations.SerializedName

data class PhotoInfo(
    @SerializedName("items_updated") val itemsUpdated: String,
    @SerializedName("trash_items_updated") val trashItemsUpdated: String,
    @SerializedName("images_count") val imagesCount: Int,
    @SerializedName("images_size") val imagesSize: Long,
    @SerializedName("videos_count") val videosCount: Int,
    @SerializedName("videos_size") val videosSize: Long,
    @SerializedName("trash_count") val trashCount: Int,
    @SerializedName("trash_size") val trashSize: Long,
    @SerializedName("storage_size") val storage_size: Long,
    @SerializedName("_links") val links: Links
) {

    /**
     * Only self is typed non-null; every other link is nullable, so callers must handle its
     * absence.
     */
    data class Links(
        @SerializedName("self") val self: LinkDto,
        @SerializedName("item") val item: LinkDto?,
        @SerializedName("albums") val albums: LinkDto?,
        @SerializedName("items_downloads") val itemsDownloads: LinkDto?,
        @SerializedName("items") val items: LinkDto?,
        @SerializedName("client_events_for_items") val clientEventsForItems: LinkDto?,
        @SerializedName("recognized_labels") val recognizedLabels: LinkDto?,
        @SerializedName("operations") val operations: LinkDto?,
        @SerializedName("file_objects") val fileObjects: LinkDto?,
        @SerializedName("storage") val storage: LinkDto?,
        @SerializedName("supported_formats") val supportedFormats: LinkDto?,
        @SerializedName("trash") val trash: LinkDto?
    )
}
