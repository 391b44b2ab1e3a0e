/*
 * Shared emit step for cursor sources: emitCursor passes a non-empty cursor to the subscriber and
 * returns true only if it is still subscribed afterwards; a null or empty cursor completes the
 * stream and returns false.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.database.Cursor
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal abstract class BaseCursorSource : ObservableOnSubscribe<Cursor> {

    fun emitCursor(cursor: Cursor?, emitter: ObservableEmitter<Cursor>): Boolean {
        var shouldContinue = false
        if (cursor != null && cursor.count > 0) {
            if (!emitter.isDisposed) {
                emitter.onNext(cursor)
                shouldContinue = !emitter.isDisposed
            }
        } else {
            emitter.onComplete()
        }
        return shouldContinue
    }

    companion object {}
}
