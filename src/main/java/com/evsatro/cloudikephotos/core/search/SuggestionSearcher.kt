package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.SuggestionContainer
import com.evsatro.cloudikephotos.media.PhotosApi
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class SuggestionSearcher {
    // Result of the last empty-query read, emitted first while the next one loads
    private var lastSuggestions = SuggestionContainer(emptyList(), emptyList(), emptyList(), emptyList())

    /**
     * Each query that passes debounce and differs from the previous one starts its own backend
     * read on the io scheduler. switchMap disposes the older read when a newer query arrives,
     * so only the current query's results are emitted.
     */
    fun observeSuggestions(
        queryStringObservable: Observable<String>,
        userId: String,
        authToken: String,
        cloudOnly: Boolean,
        evsatroService: PhotosApi,
        queryCfg: SuggestionQueryConfig,
    ): Observable<SuggestionContainer> {
        return queryStringObservable
            .debounce(queryCfg.debounceTime, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .switchMap { queryStr ->
                (if (queryStr.length >= queryCfg.minQueryLength) {
                    Single.create(
                        SuggestionBackendReader(
                            queryString = queryStr,
                            userId = userId,
                            authToken = authToken,
                            cloudOnly = cloudOnly,
                            evsatroService = evsatroService,
                            queryCfg = queryCfg,
                        )
                    ).toObservable()
                } else {
                    Single.create(
                        SuggestionBackendReader(
                            queryString = "",
                            userId = userId,
                            authToken = authToken,
                            cloudOnly = cloudOnly,
                            evsatroService = evsatroService,
                            queryCfg = queryCfg,
                        )
                    ).doOnSuccess { lastSuggestions = it }.toObservable().startWith(lastSuggestions)
                }).subscribeOn(Schedulers.io())
            }
    }
}
