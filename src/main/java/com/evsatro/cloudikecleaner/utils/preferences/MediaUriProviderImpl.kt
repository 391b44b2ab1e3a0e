/*
 * Builds a MediaStore content URI for an image or video by appending the id to the external
 * collection URI. From API 29 the collection is looked up by the external volume name. Older
 * levels use the fixed EXTERNAL_CONTENT_URI constant.
 */
package com.evsatro.cloudikecleaner.utils.preferences

import android.content.ContentUris
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.provider.MediaStore
import javax.inject.Inject

internal class MediaUriProviderImpl @Inject constructor(): MediaUriProvider {
    override fun getImageUri(id: Long): Uri = ContentUris.withAppendedId(
        if (SDK_INT >= 29) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        id
    )

    override fun getVideoUri(id: Long): Uri = ContentUris.withAppendedId(
        if (SDK_INT >= 29) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        id
    )
}
