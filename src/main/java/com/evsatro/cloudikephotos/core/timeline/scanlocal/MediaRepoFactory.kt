package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.Context
import android.database.Cursor
import android.os.Build
import com.evsatro.logging.logger
import io.reactivex.Observable

internal object MediaRepoFactory {

    private const val TAG = "PhMediaRepoFactory"

    fun createCursorObservable(
        context: Context, projection: Array<String>,
        mediaTypeContainer: LocalMediaTypeContainer
    ): Observable<Cursor> {
        val targetSdkVersion = context.applicationInfo.targetSdkVersion
        logger.verbose(TAG, "Device API level ${Build.VERSION.SDK_INT}; targetSdkVersion: $targetSdkVersion")
        val cursorSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            targetSdkVersion >= Build.VERSION_CODES.R
        ) {
            logger.verbose(TAG, "Use Android 11+ approach")
            MediaStore30Source(context.contentResolver, projection, mediaTypeContainer)
        } else {
            logger.verbose(TAG, "Use Android old approach")
            MediaStoreLegacySource(context.contentResolver, projection, mediaTypeContainer)
        }
        return Observable.create(cursorSource)
    }
}
