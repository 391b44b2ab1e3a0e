/*
 * Fetches every book from the backend page by page and emits them as one list. It fails with
 * UnknownHostException before any request if there is no connection. Each page is fetched with a
 * blocking call on the subscribing thread. Fetched pages are collected until the backend returns
 * an empty page. Disposal is checked after each request.
 */
package com.evsatro.cloudikecontacts.core.restore

import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.dto.toBookItem
import com.evsatro.cloudikecontacts.rest.mapHttpErrors
import com.evsatro.cloudikecontacts.rest.withRetry
import com.evsatro.cloudikecontacts.support.isConnected
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.net.UnknownHostException

class FetchBooksOnSubscribe() : SingleOnSubscribe<List<BookItem>> {
    override fun subscribe(emitter: SingleEmitter<List<BookItem>>) {
        Logger.getDefaultLogger().info(TAG, "Start reading books from backend")
        if (!isConnected(ContactManager.context)) {
            Logger.getDefaultLogger().error(TAG, "break. Reason: no connection!")
            emitter.onError(UnknownHostException())
            return
        }

        val books = mutableListOf<BookItem>()
        var page = 0

        // If a request throws, the exception leaves subscribe, and Single.create passes it to the
        // subscriber as an error.
        while (true) {
            // The offset is taken before page is incremented, so the requests ask for offsets 0,
            // 100, 200 and so on, each with a limit of 100.
            val r = ContactManager.evsatroService
                .getBooks(ContactManager.token, ContactManager.userProfileId,
                    itemsOnPage * page++, itemsOnPage).withRetry()
                .mapHttpErrors()
                .blockingGetUnwrap()

            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(TAG, "Reading of books cancelled")
                // Breaking still reaches onSuccess, and a disposed emitter drops it.
                break
            }

            val pageList = r.data.books

            // Only an empty page stops the loop. A short last page, such as 37 items, is still
            // followed by one more request that returns nothing.
            if (pageList.isEmpty()) break
            books.addAll(pageList.map { it.toBookItem() })
        }

        Logger.getDefaultLogger().info(TAG, "Total ${books.size} books read from backend")
        emitter.onSuccess(books)
    }

    companion object {
        private const val TAG = "CnFetchBooks"
        private const val itemsOnPage = 100
    }
}
