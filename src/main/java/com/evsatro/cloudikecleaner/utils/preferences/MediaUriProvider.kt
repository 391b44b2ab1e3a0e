/*
 * Contract for building image and video content URIs from ids.
 */
package com.evsatro.cloudikecleaner.utils.preferences

import android.net.Uri

interface MediaUriProvider{
    fun getImageUri(id: Long): Uri
    fun getVideoUri(id: Long): Uri
}
