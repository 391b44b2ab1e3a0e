/*
 * Builds the request that replaces search results. It first clears the index and result table,
 * then runs the photo and album backend readers together against the same account's database.
 * Nothing runs until the returned Completable is subscribed, and every step is subscribed on the
 * io scheduler. A null or empty id list becomes an already-completed request, so two empty lists
 * only clear the tables.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.logging.Logger

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.schedulers.Schedulers

object SuggestionRequestBuilder {

    fun buildRequests(
        photoSugIds: List<String>?, albumSugIds: List<String>?,
        isFamily: Boolean, evsatroService: PhotosApi
    ): Completable {
        Logger.getDefaultLogger().info(
            "PhSrchReqBuilder",
            "Building requests for photos: $photoSugIds; albums: $albumSugIds; isFamily $isFamily"
        )
        // The reader is constructed here, but its work starts only when the merge subscribes to
        // it.
        val photoRequest = if (photoSugIds.isNullOrEmpty()) Completable.complete() else
            Completable.create(
                PhotoBackendReader(
                    photoSugIds, isFamily, evsatroService,
                    PhotoManager.getDatabase(isFamily)
                )
            )
                .subscribeOn(Schedulers.io())

        val albumRequest = if (albumSugIds.isNullOrEmpty()) Completable.complete() else
            Completable.create(
                AlbumBackendReader(
                    albumSugIds, isFamily, evsatroService,
                    PhotoManager.getDatabase(isFamily)
                )
            )
                .subscribeOn(Schedulers.io())

        // andThen lets clearing finish before either reader starts, so the readers' rows are not
        // wiped. merge fails on the first reader error and disposes the other reader.
        return Completable.create(CompletableOnSubscribe {
            clearTables(isFamily, it)
        }).subscribeOn(Schedulers.io()).andThen(
            Completable.merge(listOf(photoRequest, albumRequest))
        )
    }

    /**
     * Clears the search result tables, then completes the emitter.
     */
    private fun clearTables(isFamily: Boolean, emitter: CompletableEmitter) {
        val dao = PhotoManager.getDatabase(isFamily).monthSectionDao()
        // If a DAO call throws, Completable.create passes the exception on as an error, and the
        // readers never start.
        dao.clearIndex()
        dao.clearTable()
        Logger.getDefaultLogger().info(
            "PhSrchReqBuilder",
            "Tables are cleared on ${Thread.currentThread().name}"
        )
        emitter.onComplete()
    }
}
