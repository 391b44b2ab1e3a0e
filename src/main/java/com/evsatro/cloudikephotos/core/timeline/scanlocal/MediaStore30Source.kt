/*
 * Reads a media container from MediaStore in pages of up to 100 rows, newest datetaken first,
 * emitting each page's cursor in turn until a page comes back empty or the subscriber disposes.
 * Disposal cancels any query in flight through the shared CancellationSignal.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.database.Cursor
import android.os.Bundle
import android.os.CancellationSignal
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter

internal class MediaStore30Source(
    private val contentResolver: ContentResolver,
    private val projection: Array<String>,
    private val mediaTypeContainer: LocalMediaTypeContainer,
) : BaseCursorSource() {

    override fun subscribe(emitter: ObservableEmitter<Cursor>) {
        val signal = CancellationSignal()
        emitter.setCancellable { signal.cancel() }

        val queryArgs = Bundle()
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "datetaken DESC")

        // The offset advances by rows actually returned: with 250 matching rows, pages at offsets
        // 0, 100 and 200 return 100, 100 and 50, then the query at 250 returns none, which
        // completes the stream and logs a total of 250.
        val queryAmount = 100
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, queryAmount)
        var offset = 0
        do {
            queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            val cursor = contentResolver.query(
                mediaTypeContainer.contentUri, projection, queryArgs, signal
            )
            Logger.getDefaultLogger().verbose(TAG, "${cursor?.count.toString()} row read")
            offset += cursor?.count ?: 0
        } while (
            cursor.use { emitCursor(cursor, emitter) }
        )
        Logger.getDefaultLogger().verbose(TAG, "Total $offset rows read")
    }

    private companion object {
        private const val TAG = "PhMediaStore30"
    }
}
