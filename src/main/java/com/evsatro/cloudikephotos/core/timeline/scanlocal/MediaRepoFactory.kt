/*
 * Picks the cursor source for a media type and wraps it in a cold Observable, so no query runs
 * until subscription; LocalMediaScanner subscribes to it synchronously for each container.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.Context
import android.database.Cursor
import android.os.Build
import com.evsatro.logging.Logger
import io.reactivex.Observable

internal object MediaRepoFactory {

    private const val TAG = "PhMediaRepoFactory"

    fun createCursorObservable(
        context: Context, projection: Array<String>,
        mediaTypeContainer: LocalMediaTypeContainer
    ): Observable<Cursor> {
        val targetSdkVersion = context.applicationInfo.targetSdkVersion
        Logger.getDefaultLogger().verbose(TAG, "Device API level ${Build.VERSION.SDK_INT}; targetSdkVersion: $targetSdkVersion")
        // The paged MediaStore30Source is used only when both the device and the app's
        // targetSdkVersion are at API 30 (R) or higher; e.g. an R device with an app targeting 29
        // takes the other branch.
        val cursorSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            targetSdkVersion >= Build.VERSION_CODES.R
        ) {
            Logger.getDefaultLogger().verbose(TAG, "Use Android 11+ approach")
            MediaStore30Source(context.contentResolver, projection, mediaTypeContainer)
        } else {
            Logger.getDefaultLogger().verbose(TAG, "Use Android old approach")
            MediaStoreCursorSource(context.contentResolver, projection, mediaTypeContainer)
        }
        return Observable.create(cursorSource)
    }
}
