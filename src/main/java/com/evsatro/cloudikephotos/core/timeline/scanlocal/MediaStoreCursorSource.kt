/*
 * Pages through the media store for the container's content URI in chunks of 100 rows, newest
 * date-taken first, and hands each page's cursor to an Rx emitter. The loop keeps querying while
 * emitCursor returns true, and `use` closes each cursor after it is emitted. Disposing the
 * subscription cancels the signal passed to every query.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.content.ContentResolver
import android.database.Cursor
import android.os.CancellationSignal
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter

internal class MediaStoreCursorSource(
    private val contentResolver: ContentResolver,
    private val projection: Array<String>,
    private val mediaTypeContainer: LocalMediaTypeContainer
) : BaseCursorSource() {
    override fun subscribe(emitter: ObservableEmitter<Cursor>) {
        val cancellationSignal = CancellationSignal()

        // Disposing the stream cancels the query that is running at that moment.
        emitter.setCancellable { cancellationSignal.cancel() }

        val limit = 100
        var offset = 0
        // Reads the media store page by page while the emitted page asks for more
        do {
            // Paging is appended to the sort-order string, so the second page sorts by "datetaken
            // DESC LIMIT 100 OFFSET 100".
            var query = " LIMIT $limit OFFSET $offset"
            val cursor = contentResolver.query(
                mediaTypeContainer.contentUri,
                projection,
                null,
                null,
                "$SORT_COL DESC$query",
                cancellationSignal
            )
            Logger.getDefaultLogger().info(TAG, "${cursor?.count} row read")
            // The offset moves by the rows actually returned, and a null cursor adds 0.
            offset += cursor?.count ?: 0
        } while (cursor.use { emitCursor(it, emitter) })

        Logger.getDefaultLogger().info(TAG, "Total $offset rows read")
    }

    private companion object {
        private const val TAG = "PhMediaStoreOld"
        private const val SORT_COL = "datetaken"
    }
}
