/*
 * Serves the albums of one source, chosen by cloudSource: it pages albums and album contents out
 * of the local database and runs remote fetches that fill it. A sync is shared through one
 * CompletableSubject, guarded by the instance lock, so callers that arrive while it runs all wait
 * on the same fetch. Per-album content loads are deduplicated in pendingAlbumRequests, guarded by
 * the map's own lock, and each entry lives until its fetch succeeds or fails or
 * disposeAlbumRequests drops it. Fetches run on the io scheduler, and results are read back from
 * the database before they are published.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.media.create

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.map
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.util.PhotoThreadPool
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.SingleSubject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest

class AlbumRepository(private val cloudSource: Boolean) {

    private val logTag = "PhAlbums${cloudSource.toFlagSuffix()}"

    val evsatroService: PhotosApi by lazy {
        PhotosApi.create()
    }

    /**
     * Maps an album id to the Single handed to callers, which is actually a SingleSubject, and to
     * the disposable of the running fetch.
     */
    private val pendingAlbumRequests =
        mutableMapOf<String, Pair<Single<AlbumItem>, Disposable>>()

    private val albumsStore = AlbumOperations(cloudSource)

    @Volatile
    private var syncSubject: CompletableSubject? = null

    @Volatile
    private var syncDisposable: Disposable? = null

    private val database by lazy {
        PhotoManager.getDatabase(cloudSource)
    }

    private companion object {
        /**
         * prefetchDistance 3 * 100 = 300 items, so three pages of 100 are loaded ahead of the
         * visible position.
         */
        private val albumsPagingConfig = PagingConfig(
            pageSize = 100,
            prefetchDistance = 3 * 100,
            enablePlaceholders = true
        )

        private val albumContentPagingConfig = PagingConfig(
            pageSize = 100,
            prefetchDistance = 3 * 100,
            enablePlaceholders = true
        )
    }


    /**
     * mapLatest drops the conversion of an older PagingData when a newer one arrives. Items are
     * converted on PhotoThreadPool.executor.
     */
    fun createPagingAlbumsFlow() =
        Pager(albumsPagingConfig) { database.albumDao().getPagedAlbums() }
            .flow.mapLatest { page ->
                page.map(PhotoThreadPool.executor) {
                    it.toAlbumItem()
                }
            }

    /**
     * Uses plain map, so every emitted page is converted even if a newer one follows.
     */
    fun createPagingAlbumContentFlow(albumId: String) =
        Pager(albumContentPagingConfig) { database.localFileDao().getPagedPhotos(albumId) }
            .flow.map { page ->
                page.map(PhotoThreadPool.executor) {
                    it.toPhotoItem()
                }
            }

    fun getAlbumsStore() = albumsStore

    /**
     * Calls made while a sync runs get the same subject, and AlbumsFetcher runs once for all of
     * them. Only a null, completed or failed subject starts a new fetch.
     */
    @Synchronized
    fun syncAlbums(): Completable {
        // A finished or failed sync is replaced by a new one
        syncSubject?.let { subj ->
            if (subj.hasComplete() || subj.hasThrowable()) syncSubject = null
        }
        if (syncSubject == null) {
            val subject = CompletableSubject.create()
            syncSubject = subject
            // Each new sync overwrites syncDisposable, so cancelSync can only dispose the latest
            // one.
            syncDisposable = Completable.create(
                AlbumsFetcher(cloudSource, evsatroService, database)
            ).subscribeOn(Schedulers.io()).doFinally {
                synchronized(this) {
                    // A sync disposed before it ended still ends its subject for the waiters.
                    if (!subject.hasComplete() && !subject.hasThrowable())
                        subject.onError(CancellationException("Album sync cancelled"))
                    if (syncSubject === subject) syncSubject = null
                }
            }.subscribeBy(onError = {
                synchronized(this) {
                    // The result goes to this sync's own subject, and a newer subject is kept.
                    subject.onError(it)
                    if (syncSubject === subject) syncSubject = null
                }
            }, onComplete = {
                synchronized(this) {
                    subject.onComplete()
                    if (syncSubject === subject) syncSubject = null
                }
            })
        }
        // This cannot be null: the callbacks that clear syncSubject run on an io thread and need
        // the lock this method still holds.
        return syncSubject!!
    }

    /**
     * This method is not synchronized. Disposing triggers doFinally, which fails the subject with
     * CancellationException.
     */
    fun cancelSync() {
        syncDisposable?.dispose()
    }

    /**
     * While a load is pending, later calls for the same id share it and their fullRefresh is
     * ignored. For example, a call with true followed by one with false both receive the
     * full-refresh result.
     */
    fun loadAlbumContent(albumId: String, fullRefresh: Boolean): Single<AlbumItem> {
        return synchronized(pendingAlbumRequests) {
            pendingAlbumRequests.getOrPut(albumId) {
                val singleSubj = SingleSubject.create<AlbumItem>()
                val refreshMode = if (fullRefresh)
                    FetchAlbumContentOnSubs.RefreshMode.FULL
                else FetchAlbumContentOnSubs.RefreshMode.INCREMENTAL

                val single = Single.create(
                    FetchAlbumContentOnSubs(
                        albumId,
                        refreshMode, cloudSource,
                        evsatroService, database
                    )
                ).subscribeOn(Schedulers.io())

                // The fetch starts at once, even if no caller ever subscribes, and the subject
                // keeps the result. Removal in the callbacks waits for the map lock, so the entry
                // is stored before it can be removed.
                val disposable = single.subscribe(
                    { publishAlbum(singleSubj, albumId, it) },
                    { failAlbumRequest(singleSubj, albumId, it) }
                )
                singleSubj to disposable
            }.first
        }
    }

    private fun publishAlbum(
        singleSubj: SingleSubject<AlbumItem>,
        albumId: String, albumEntity: AlbumEntity
    ) {
        // Only the fetched entity's id is used; the published item is read back from the database.
        val item = database.albumDao().getAlbumItem(albumEntity.id)
            ?.toAlbumItem()
        if (item != null) singleSubj.onSuccess(item) else
            singleSubj.onError(AlbumNotFoundException(albumEntity.id))
        // The entry is removed after the result is emitted, so any later load for this id starts a
        // fresh fetch.
        synchronized(pendingAlbumRequests) { pendingAlbumRequests.remove(albumId) }
    }

    private fun failAlbumRequest(
        singleSubj: SingleSubject<AlbumItem>,
        albumId: String, t: Throwable
    ) {
        singleSubj.onError(t)
        synchronized(pendingAlbumRequests) { pendingAlbumRequests.remove(albumId) }
    }

    fun disposeAlbumRequests() {
        synchronized(pendingAlbumRequests) {
            // Every pending fetch is disposed, and any subject still without a result fails with
            // CancellationException, so its subscribers do not wait forever.
            pendingAlbumRequests.entries.forEach {
                it.value.second.dispose()
                @Suppress("UNCHECKED_CAST")
                val subj = it.value.first as? SingleSubject<AlbumItem>
                if (subj != null && !subj.hasValue() && !subj.hasThrowable())
                    subj.onError(CancellationException("Album request cancelled"))
            }
            pendingAlbumRequests.clear()
        }
    }

    /** The family changed: the albums are cleared and read again from the backend. */
    fun onFamilyChanged() {
        // Cancelling first means the syncAlbums call below starts a new fetch instead of returning
        // the old subject.
        cancelSync()
        clearAlbums()
        // The returned Completable is not needed, because syncAlbums already subscribes to the
        // fetch itself.
        syncAlbums()
    }

    fun clearAlbums() {
        // Runs on the caller's thread and deletes both album rows and local file rows.
        database.albumDao().clearTable()
        database.localFileDao().deleteAll()
        Logger.getDefaultLogger().info(logTag, "Albums cleared")
    }

}
