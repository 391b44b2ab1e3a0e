/*
 * Fetches search suggestions for one query string from the backend as the body of an RxJava
 * Single, following pagination and merging every page into one SuggestionContainer.
 * readSuggestions requests the first page by user, language and query, then each page's next link,
 * and keeps every page's DTO in a list. After the last page it joins each of the four suggestion
 * kinds across pages in page order and maps every entry with the matching to* extension. subscribe
 * delivers the container with onSuccess or passes any thrown exception to tryOnError.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.awaitResult
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.CommonSuggestionDto
import com.evsatro.cloudikephotos.remote.dto.SuggestionListDto
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class SuggestionBackendReader(
    private val queryString: String,
    private val userId: String,
    private val authToken: String,
    cloudOnly: Boolean,
    evsatroService: PhotosApi,
    private val queryCfg: SuggestionQueryConfig,
) : SingleOnSubscribe<SuggestionContainer> {

    private val cloudService: PhotosApi = evsatroService

    /**
     * The suffix depends on cloudOnly, so log lines from the two variants stay apart.
     */
    private val logTag = "PhFetchSgst" + cloudOnly.toFlagSuffix()

    override fun subscribe(emitter: SingleEmitter<SuggestionContainer>) {
        Logger.getDefaultLogger().debug(
            logTag,
            "Start reading suggestions for '$queryString', cfg: ${queryCfg}"
        )
        try {
            // When the loop stopped on disposal, this holds only the pages read so far; a disposed
            // emitter ignores onSuccess.
            val suggestions = readSuggestions(emitter)
            emitter.onSuccess(suggestions)
        } catch (t: Throwable) {
            // Unlike onError, tryOnError does not send the error to the global RxJava handler when
            // the emitter is already disposed. A failure after switchMap cancels the read is
            // therefore dropped quietly.
            emitter.tryOnError(t)
        } finally {
            Logger.getDefaultLogger().debug(logTag, "Finished reading from backend")
        }
    }

    private fun readSuggestions(emitter: SingleEmitter<SuggestionContainer>): SuggestionContainer {
        var count = 0
        // Keeps whole page DTOs so that all four kinds can be joined after the loop ends.
        val tempLinkHostList = ArrayList<SuggestionListDto>()
        var nextToGet: String? = null
        do {
            // The first page is selected by user, language and query. Later pages are fetched by
            // URL with only the token, since the link carries the rest.
            val suggListResponse = if (nextToGet == null) {
                cloudService.getSuggestions(
                    accessToken = authToken,
                    userId = userId,
                    lang = queryCfg.lang,
                    tokens = queryString
                ).withRetry()
            } else {
                cloudService.fetchSuggestionsByUrl(
                    accessToken = authToken,
                    url = nextToGet
                ).withRetry()
            }
            val suggestionDto = suggListResponse.mapRestErrors().awaitResult()
            // Disposal is checked only after a response arrives, so a request already in flight
            // always completes; the page it returned is then dropped.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug(logTag, "Reading backend cancelled")
                break
            }
            Logger.getDefaultLogger().info(logTag, "Address suggestions read: ${suggestionDto.embedded.addressSuggestions.size}")
            Logger.getDefaultLogger().info(logTag, "Album suggestions read: ${suggestionDto.embedded.albumSuggestions.size}")
            Logger.getDefaultLogger().info(logTag, "Calendar suggestions read: ${suggestionDto.embedded.calendarSuggestions.size}")
            Logger.getDefaultLogger().info(logTag, "Label suggestions read: ${suggestionDto.embedded.labelSuggestions.size}")
            tempLinkHostList.add(suggestionDto)
            // Used only for the log line. For example, a page with 2 addresses, 1 album, 0
            // calendar entries and 3 labels adds 6.
            count += suggestionDto.embedded.addressSuggestions.size +
                    suggestionDto.embedded.albumSuggestions.size +
                    suggestionDto.embedded.calendarSuggestions.size +
                    suggestionDto.embedded.labelSuggestions.size
            nextToGet = suggestionDto.links.next?.href
        } while (nextToGet != null)

        Logger.getDefaultLogger().info(logTag, "Total suggestions read: $count")

        // Within each kind, flatten keeps page order: addresses from the first page come before
        // those from the second page. Every entry is then mapped once.
        return SuggestionContainer(
            addressSuggestions = tempLinkHostList
                .map {
                    val addresses = ArrayList<CommonSuggestionDto>()
                    addresses.addAll(it.embedded.addressSuggestions)
                    addresses
                }
                .flatten()
                .map { it.toAddressSuggestion() },
            albumSuggestions = tempLinkHostList
                .map {
                    val albums = ArrayList<CommonSuggestionDto>()
                    albums.addAll(it.embedded.albumSuggestions)
                    albums
                }
                .flatten()
                .map { it.toAlbumSuggestion() },
            calendarSuggestion = tempLinkHostList
                .map {
                    val calendars = ArrayList<CommonSuggestionDto>()
                    calendars.addAll(it.embedded.calendarSuggestions)
                    calendars
                }
                .flatten()
                .map { it.toCalendarSuggestion() },
            labelSuggestions = tempLinkHostList
                .map {
                    val labels = ArrayList<CommonSuggestionDto>()
                    labels.addAll(it.embedded.labelSuggestions)
                    labels
                }
                .flatten()
                .map { it.toLabelSuggestion() },
        )
    }
}
