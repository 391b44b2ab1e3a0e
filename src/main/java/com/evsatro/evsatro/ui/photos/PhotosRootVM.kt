/*
 * Holds the state behind the photos screens. It turns typed queries into backend suggestions,
 * turns chosen suggestions and filters into search or filtered-timeline results, and exposes each
 * outcome as LiveData. The saved "photosInstanceType" decides once whether timeline, search and
 * albums come from the personal or the family sources. Every paging flow built on them is cached
 * in a scope owned by this object. observeQuery feeds suggestionsData, which applySearch later
 * reads back; the filter setters and clearFilters all funnel into applyFilters, and onCleared
 * tears down the query subscription, the coroutine job and its thread.
 */
package com.evsatro.evsatro.ui.photos

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.paging.cachedIn

import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.locale
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.ui.photos.search.SearchPlaceholderInfo
import com.evsatro.evsatro.ui.photos.search.SearchResultsType
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.AlbumSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.core.data.dto.SuggestionItem
import com.evsatro.cloudikephotos.core.search.Search
import com.evsatro.cloudikephotos.core.search.SuggestionBackendReader
import com.evsatro.cloudikephotos.core.search.SuggestionQueryConfig
import com.evsatro.cloudikephotos.core.timeline.TimelineFilter

import com.vestel.cloud.R

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import java.util.concurrent.Executors

import javax.inject.Inject

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher

open class PhotosRootVM @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    companion object {
        private const val TAG = "PhotosRootVM"
    }

    /**
     * Maps the device language to one the suggestion backend accepts. "in" is rewritten to "id"
     * first, then the result is kept only if it appears in the suggestion_lang array; otherwise
     * the array's first entry is used. Example: device language "in" with "id" listed gives "id",
     * while a language that is not listed gives the first listed entry.
     */
    private fun getSuggestionLanguage(): String {
        val deviceLanguage = locale.language
        val lang = if (deviceLanguage == "in") "id" else deviceLanguage
        val availSuggestionsLanguages =
            App.getInstance().resources.getStringArray(R.array.suggestion_lang)
        return if (availSuggestionsLanguages.contains(lang)) lang else availSuggestionsLanguages[0]
    }

    private var queryDisposable: Disposable? = null

    fun observeQuery(queryObservable: Observable<String>) {
        // Only one query subscription lives at a time, so calling again replaces the previous
        // stream rather than adding a second one.
        queryDisposable?.dispose()
        // Each query is read from the backend; a newer query drops the answer to an older one.
        val cfg = SuggestionQueryConfig(getSuggestionLanguage(), 1, 0L)
        // Chosen once per call, before any query arrives; a null instance type counts as family
        // here, as it does in the lazy sources below.
        val family = photosInstanceType != PhotosHelper.PhotosInstanceType.PERSONAL
        // Queries shorter than the config's minimum length never reach the backend. A failed read
        // becomes an empty observable, so one error skips that query without ending the
        // subscription.
        queryDisposable = queryObservable.filter { it.length >= cfg.minQueryLength }.switchMap { q ->
            Single.create(SuggestionBackendReader(q, PhotoManager.getUserOrFamilyId(family), PhotoManager.token, false, timeline.evsatroService, cfg))
                .toObservable().onErrorResumeNext(Observable.empty())
        }.subscribe {
            logInfo(TAG, "container: $it")
            // postValue works from whatever thread emits here; observers receive the container
            // later on the main thread, which is also when suggestions.value starts returning it.
            suggestionsData.postValue(it)
        }
    }

    private var filtersApplied = false
    private var searchActive = false

    private val job: CompletableJob = SupervisorJob()
    private val dispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * All cachedIn paging flows below run in this scope on one dedicated thread, and the
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    val scope = CoroutineScope(dispatcher + job)

    /**
     * Order matters here: the job is cancelled so the cached flows stop before the executor behind
     * the dispatcher is closed.
     */
    override fun onCleared() {
        queryDisposable?.dispose()
        job.cancel()
        dispatcher.close()
        super.onCleared()
    }

    /**
     * The two filter parts are stored separately so that setting one keeps the other; both start
     * unset.
     */
    private var uploadStatusFilter: TimelineFilter.ByUploadStatus =
        TimelineFilter.ByUploadStatus.NOT_SET
    private var mediaTypeFilter: TimelineFilter.ByMediaType = TimelineFilter.ByMediaType.NOT_SET

    private val homeStateData = MutableLiveData<PhotosHomeState>()
    private val searchResultsTypeData = MutableLiveData<SearchResultsType>()
    private val searchPlaceholderData = MutableLiveData<SearchPlaceholderInfo>()
    private val suggestionsData: MutableLiveData<SuggestionContainer> = MutableLiveData<SuggestionContainer>()
    private val queryData = MutableLiveData<String>()
    val photoCache = HashMap<Any, PhotoItem>()
    val albumCache = HashMap<String, AlbumItem>()

    val homeState: LiveData<PhotosHomeState> = homeStateData
    val searchResultsType: LiveData<SearchResultsType> = searchResultsTypeData
    val searchPlaceholder: LiveData<SearchPlaceholderInfo> = searchPlaceholderData
    val suggestions: LiveData<SuggestionContainer> = suggestionsData
    val query: LiveData<String> = queryData

    val isSearchActive get() = searchActive

    /**
     * Read from saved state on first access, and a missing entry yields null. Because
     * LazyThreadSafetyMode.NONE skips locking, two threads reading it for the first time at once
     * could each run the initializer.
     */
    val photosInstanceType by lazy(LazyThreadSafetyMode.NONE) {
        savedStateHandle.get<PhotosHelper.PhotosInstanceType>("photosInstanceType")
    }

    /**
     * Each source below is picked from PhotoManager by the same instance-type check, so timeline,
     * search and albums always agree on personal or family.
     */
    val timeline by lazy(LazyThreadSafetyMode.NONE) {
        if (photosInstanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            PhotoManager.timeline
        } else {
            PhotoManager.familyTimeline
        }
    }

    val search by lazy(LazyThreadSafetyMode.NONE) {
        if (photosInstanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            PhotoManager.search
        } else {
            PhotoManager.familySearch
        }
    }

    val albums by lazy(LazyThreadSafetyMode.NONE) {
        if (photosInstanceType == PhotosHelper.PhotosInstanceType.PERSONAL) {
            PhotoManager.albums
        } else {
            PhotoManager.familyAlbums
        }
    }

    var currentHomeState = PhotosHomeState.NOT_SPECIFIED

    /**
     * cachedIn shares one paging stream across collectors and keeps loaded pages until the scope
     * is cancelled in onCleared.
     */
    val timelineFlow by lazy(LazyThreadSafetyMode.NONE) {
        timeline.createPagingFlow().cachedIn(scope)
    }

    val timelineFilteredFlow by lazy(LazyThreadSafetyMode.NONE) {
        timeline.createFilteredPagingFlow().cachedIn(scope)
    }

    val albumsFlow by lazy(LazyThreadSafetyMode.NONE) {
        albums.createPagingAlbumsFlow().cachedIn(scope)
    }

    val searchAlbumsFlow by lazy(LazyThreadSafetyMode.NONE) {
        search.createPagingAlbumsFlow().cachedIn(scope)
    }

    val searchPhotosFlow by lazy(LazyThreadSafetyMode.NONE) {
        search.createPagingPhotosFlow().cachedIn(scope)
    }

    fun setQuery(str: String) {
        queryData.postValue(str)
    }

    fun postHomeState(state: PhotosHomeState) {
        homeStateData.postValue(state)
    }

    fun showEmptySearchPlaceholder() {
        searchPlaceholderData.postValue(
            SearchPlaceholderInfo(
                placeholderStr = "",
                placeholderIconResId = -1
            )
        )
    }

    /**
     * Uses the passed search rather than the search property. A null placeholder becomes an empty
     * string with icon id -1, the same value showEmptySearchPlaceholder posts. Album suggestions
     * open album results and every other suggestion type opens timeline results, while the home
     * state is left as it is.
     */
    fun applySuggestion(
        search: Search, suggestion: SuggestionItem, placeholderInfo: SearchPlaceholderInfo?
    ) {
        searchActive = true
        search.searchBySuggestion(suggestion)
        searchPlaceholderData.postValue(placeholderInfo ?: SearchPlaceholderInfo("", -1))
        searchResultsTypeData.postValue(
            if (suggestion is AlbumSuggestionItem) {
                SearchResultsType.SEARCH_ALBUMS
            } else {
                SearchResultsType.SEARCH_TIMELINE
            }
        )
    }

    fun applySearch(search: Search) {
        // The placeholder is cleared even when the early return below fires.
        showEmptySearchPlaceholder()
        // Nothing happens until observeQuery has delivered at least one container.
        val suggestionContainer = suggestions.value ?: return
        searchActive = true
        // Example: two labels plus one album give SEARCH_TIMELINE_ALBUMS, and two labels alone
        // give SEARCH_TIMELINE. One album alone falls through to SEARCH_ALBUMS, while an all-empty
        // container changes only searchActive.
        if (isSuggestionContainerEmpty(suggestionContainer)) {
            val resultType = when {
                hasAlbumSuggestions(suggestionContainer) -> SearchResultsType.SEARCH_TIMELINE_ALBUMS
                else -> SearchResultsType.SEARCH_TIMELINE
            }
            searchResultsTypeData.postValue(resultType)
            postHomeState(PhotosHomeState.SEARCH_RESULTS)
            search.searchBySuggestions(suggestionContainer)
        } else if (hasAlbumSuggestions(suggestionContainer)) {
            searchResultsTypeData.postValue(SearchResultsType.SEARCH_ALBUMS)
            postHomeState(PhotosHomeState.SEARCH_RESULTS)
            search.searchBySuggestions(suggestionContainer)
        }
    }

    /**
     * Replaces only the media-type part of the filter and switches the screen to filtered timeline
     * results before the timeline is refiltered.
     */
    fun setMediaTypeFilter(
        filter: TimelineFilter.ByMediaType, placeholderInfo: SearchPlaceholderInfo
    ) {
        searchPlaceholderData.postValue(placeholderInfo)
        postHomeState(PhotosHomeState.SEARCH_RESULTS)
        searchResultsTypeData.postValue(SearchResultsType.FILTERED_TIMELINE)
        mediaTypeFilter = filter
        applyFilters()
    }

    /**
     * Same flow as setMediaTypeFilter, for the upload-status part.
     */
    fun setUploadStatusFilter(
        filter: TimelineFilter.ByUploadStatus, placeholderInfo: SearchPlaceholderInfo
    ) {
        searchPlaceholderData.postValue(placeholderInfo)
        postHomeState(PhotosHomeState.SEARCH_RESULTS)
        searchResultsTypeData.postValue(SearchResultsType.FILTERED_TIMELINE)
        uploadStatusFilter = filter
        applyFilters()
    }

    /**
     * Resets both parts to NOT_SET and refilters, but posts no home state, results type or
     * placeholder.
     */
    fun clearFilters() {
        uploadStatusFilter = TimelineFilter.ByUploadStatus.NOT_SET
        mediaTypeFilter = TimelineFilter.ByMediaType.NOT_SET
        applyFilters()
    }

    /**
     * Ends any active search and sends both parts together as one TimelineFilter, so the timeline
     * always receives the current value of each.
     */
    private fun applyFilters() {
        searchActive = false
        // True when at least one part is something other than NOT_SET.
        filtersApplied = mediaTypeFilter != TimelineFilter.ByMediaType.NOT_SET ||
                uploadStatusFilter != TimelineFilter.ByUploadStatus.NOT_SET
        timeline.setFilter(TimelineFilter(uploadStatusFilter, mediaTypeFilter))
    }

    private fun hasAlbumSuggestions(container: SuggestionContainer): Boolean {
        return !container.albumSuggestions.isNullOrEmpty()
    }

    // True when the container holds any address, calendar or label suggestions
    private fun isSuggestionContainerEmpty(container: SuggestionContainer): Boolean {
        return !(container.addressSuggestions.isNullOrEmpty()
                && container.calendarSuggestion.isNullOrEmpty()
                && container.labelSuggestions.isNullOrEmpty())
    }

}
