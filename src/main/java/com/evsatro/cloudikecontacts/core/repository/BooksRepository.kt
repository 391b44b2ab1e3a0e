/*
 * Resolves the server-side contact book tied to this device, looking it up by the device id and
 * creating it when the server answers 404. getBook and createBook pass the service calls through
 * withRetry and mapHttpErrors, and fetchBookId runs them one after the other inside Single.create.
 */
package com.evsatro.cloudikecontacts.core.repository

import android.os.Build
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.dto.BookCreateReq
import com.evsatro.cloudikecontacts.rest.dto.BookDto
import com.evsatro.cloudikecontacts.rest.mapHttpErrors
import com.evsatro.cloudikecontacts.rest.withRetry
import com.evsatro.logging.Logger
import io.reactivex.Single
import retrofit2.HttpException

class BooksRepository {
    companion object {
        /**
         * Computed once, when the companion is first loaded, from ContactManager.deviceId at that
         * moment.
         */
        val defaultBookId: String = ContactManager.deviceId
        /**
         * Becomes the name of a newly created book, in the form "Android (brand model)".
         */
        private val userAgent: String = "Android (${Build.BRAND} ${Build.MODEL})"
    }

    fun fetchBookId(): Single<String> {
        val bookId = defaultBookId
        return Single.create { emitter ->
            try {
                emitter.onSuccess(
                    getBook(bookId).blockingGetUnwrap().bookId
                )
            } catch (ex: HttpException) {
                // The book does not exist yet: create it under the device name
                if (ex.code() == 404) {
                    emitter.onSuccess(
                        createBook(bookId, userAgent).blockingGetUnwrap().bookId
                    )
                } else
                    throw ex
            } catch (ex: SSLPinningException) {
                // Pinning failures are logged and sent to the emitter; a rethrown non-404
                // HttpException reaches the subscriber as an error because Single.create routes
                // thrown exceptions to onError.
                Logger.getDefaultLogger().error("BooksRepository", "SSL pinning error while download", ex)
                emitter.onError(ex)
            }
        }
    }

    fun getBook(id: String): Single<BookDto> =
        ContactManager.evsatroService
            .getBook(
                ContactManager.token,
                ContactManager.userProfileId,
                id
            )
            .withRetry()
            .mapHttpErrors()

    fun createBook(id: String, name: String): Single<BookDto> =
        ContactManager.evsatroService
            .createBook(
                ContactManager.token,
                ContactManager.userProfileId,
                BookCreateReq(
                    id,
                    name
                )
            )
            .withRetry()
            .mapHttpErrors()
}
