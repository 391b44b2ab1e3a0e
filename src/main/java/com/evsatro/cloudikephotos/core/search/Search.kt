/*
 * Runs photo and album searches for one account, personal or family as picked by the constructor
 * flag, and exposes the results kept in the local database. Suggestion lookups go to
 * SuggestionSearcher. Picking a suggestion hands titles to SuggestionRequestBuilder, which clears
 * the result tables and refills them from the backend. Only one fill subscription is tracked at a
 * time, so starting a new one disposes the previous one. Callers read results from streams backed
 * by the database: a shared Rx stream of year groups and two paging flows.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.media.create

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.map

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.composite.MonthSectionDto
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.AlbumSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.YearSectionInfo
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.util.PhotoThreadPool
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Search(private val isFamily: Boolean) {

    private val logTag = "PhSearch" + isFamily.toFlagSuffix()

    private val evsatroService: PhotosApi by lazy {
        PhotosApi.create()
    }

    private val db: PhotoDatabase by lazy {
        PhotoManager.getDatabase(isFamily)
    }

    /**
     * Holds the subscription of the latest table fill. Both searchBy methods replace it, and
     * cancelSearch disposes it, so only the newest request keeps its subscription.
     */
    private var searchDisposable: Disposable? = null

    /**
     * This initializer runs during construction, so reading db here creates the lazy database at
     * once. replay(1).refCount() shares one DAO subscription among all observers and hands late
     * subscribers the latest grouping.
     */
    val searchResults: Observable<List<YearSectionInfo>> =
        db.monthSectionDao().observePhotoGroups().map { groupMonthlySections(it) }.replay(1).refCount()

    private val requestFactory = SuggestionSearcher()

    /**
     * The user or family id and the token are read once, when this method is called, and passed
     * into the suggestion stream as values.
     */
    fun search(
        queryStringObservable: Observable<String>,
        queryConfig: SuggestionQueryConfig
    ): Observable<SuggestionContainer> {
        val usrId = PhotoManager.getUserOrFamilyId(isFamily)
        val token = PhotoManager.token
        return requestFactory.observeSuggestions(
            queryStringObservable,
            usrId,
            token,
            isFamily,
            evsatroService,
            queryConfig
        )
    }

    /**
     * Uses an album suggestion's title as an album id and any other suggestion's title as a photo
     * id. The returned subject only reports the outcome, and disposing a subscription to it does
     * not stop the request. If the request is disposed before it finishes, the subject never
     * terminates.
     */
    fun searchBySuggestion(suggestionItem: SuggestionItem): Completable {
        Logger.getDefaultLogger().info(logTag, "Search by suggestion: $suggestionItem")
        val resultSubject = CompletableSubject.create()
        // Drops the previous fill's subscription before the new request clears the tables again.
        searchDisposable?.dispose()
        val requestCompletable = if (suggestionItem is AlbumSuggestionItem) {
            SuggestionRequestBuilder.buildRequests(
                null, listOf(suggestionItem.title), isFamily, evsatroService
            )
        } else {
            SuggestionRequestBuilder.buildRequests(
                listOf(suggestionItem.title), null, isFamily, evsatroService
            )
        }
        searchDisposable = requestCompletable.subscribeBy({
            Logger.getDefaultLogger().error(logTag, "Search result read failed", it)
            resultSubject.onError(it)
        }, {
            Logger.getDefaultLogger().info(logTag, "Search result read completed")
            resultSubject.onComplete()
        })
        return resultSubject
    }

    /**
     * Sends both lists from the container in one request. If a list is empty, that half is skipped
     * and only the tables are cleared for it.
     */
    fun searchBySuggestions(container: SuggestionContainer): Completable {
        Logger.getDefaultLogger().info(logTag, "Search by list of suggestions: $container")
        val photoSugIds = container.getCombinedSuggestions().map { it.title }
        val albumSugIds = container.getAlbumsAsSuggestions().map { it.title }
        val resultSubject = CompletableSubject.create()
        searchDisposable?.dispose()
        val requestCompletable =
            SuggestionRequestBuilder.buildRequests(photoSugIds, albumSugIds, isFamily, evsatroService)
        searchDisposable = requestCompletable.subscribeBy({
            Logger.getDefaultLogger().error(logTag, "Search result read failed", it)
            resultSubject.onError(it)
        }, {
            Logger.getDefaultLogger().info(logTag, "Search result read completed")
            resultSubject.onComplete()
        })
        return resultSubject
    }

    /**
     * Any subject already returned by a searchBy method stays unterminated after this.
     */
    fun cancelSearch() {
        searchDisposable?.dispose()
    }

    /**
     * Runs on the calling thread, in the same index-then-table order as the builder's clearTables.
     */
    fun clearCache() {
        db.monthSectionDao().clearIndex()
        db.monthSectionDao().clearTable()
    }

    /**
     * Groups monthly sections by year; each year's timestamp is one past its latest section.
     */
    private fun groupMonthlySections(monthlySections: List<MonthSectionDto>): List<YearSectionInfo> {
        val start = System.currentTimeMillis()
        // groupBy keeps the order in which each headerYear first appears, so years come out in the
        // DAO's order.
        val yearSectionGroups = monthlySections.groupBy { it.headerYear }
        return yearSectionGroups.map { entry ->
            val yearSectionTimestamp = entry.value.maxOf { it.createdOrigAt } + 1
            YearSectionInfo(yearSectionTimestamp, entry.value.map { item -> item.toMonthSectionInfo() })
        }.also {
            Logger.getDefaultLogger().info(logTag, "Monthly section grouping took ${System.currentTimeMillis() - start}")
        }
    }

    companion object {

        /**
         * A prefetch of 300 keeps three pages of 100 loaded ahead. Placeholders let the list
         * report its full size before those pages arrive.
         */
        private val ALBUM_PAGING_CONFIG = PagingConfig(
            pageSize = 100,
            prefetchDistance = 300,
            enablePlaceholders = true
        )

        private val PHOTO_PAGING_CONFIG = PagingConfig(
            pageSize = 100,
            prefetchDistance = 300,
            enablePlaceholders = true
        )
    }

    /**
     * Pager calls the factory again for each new PagingSource, for example after the current one
     * is invalidated. The conversion to AlbumItem runs on PhotoThreadPool.executor.
     */
    fun createPagingAlbumsFlow(): Flow<PagingData<AlbumItem>> =
        Pager(
            config = ALBUM_PAGING_CONFIG,
            pagingSourceFactory = { db.monthSectionDao().getPagedAlbumItems() }
        ).flow.map { pagingData ->
                pagingData.map(PhotoThreadPool.executor) { dto -> dto.toAlbumItem() }
            }

    /**
     * Works like the album flow, but pages photos and converts them to PhotoItem.
     */
    fun createPagingPhotosFlow(): Flow<PagingData<PhotoItem>> =
        Pager(
            config = PHOTO_PAGING_CONFIG,
            pagingSourceFactory = { db.monthSectionDao().getPagedPhotos() }
        ).flow.map { pagingData ->
                pagingData.map(PhotoThreadPool.executor) { dto -> dto.toPhotoItem() }
            }
}
