/*
 * Keeps a timeline summary in a BehaviorSubject: the newest item plus photo, video and trash
 * counts. While the object is being built, it subscribes to four combined database streams and
 * pushes a rebuilt summary on every change. fetchSummary runs a backend request on the io
 * scheduler that joins the summary counts with the first photo. On success it stops the database
 * stream and emits the remote summary instead. Callers that overlap share one CompletableSubject
 * while a fetch is running, and dispose fails that pending subject and cancels the request.
 */
package com.evsatro.cloudikephotos.core.timeline.summary

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.composite.TimelineItemDto
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.evsatro.cloudikephotos.core.data.entity.PhotoAttrEntity
import com.evsatro.cloudikephotos.core.search.toPhotoItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.PhotoItemListDto
import com.evsatro.cloudikephotos.remote.dto.PhotosSummaryDto
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject

class SummaryRepository(
    private val localSource: Boolean,
    private val database: PhotoDatabase
) {
    private val tag = "PhSumScan${localSource.toFlagSuffix()}"

    @Volatile private var fetchSubject: CompletableSubject? = null
    @Volatile private var subscription: Disposable? = null
    private val summarySubject = BehaviorSubject.create<TimelineSummary>()
    /**
     * summarySubject is declared above this line, so it is already set when the subscription made
     * during construction delivers its first value.
     */
    private val observer = createLocalObservable().subscribe {
        summarySubject.onNext(it)
    }
    fun getSummarySubject() = summarySubject

    @Synchronized
    fun fetchSummary(evsatroService: PhotosApi): Completable {
        // A new request starts only when there is none or the previous one has ended. Otherwise
        // every caller gets the same in-flight subject, so requests are never duplicated.
        if (fetchSubject == null || fetchSubject?.hasComplete() == true || fetchSubject?.hasThrowable() == true) {
            val subject = CompletableSubject.create()
            fetchSubject = subject
            // The remote request is built lazily at subscription time. doFinally clears the field
            // only if it still holds this subject, so a newer fetch's subject is left alone.
            subscription = Single
                .defer { createRemoteSingle(evsatroService) }
                .subscribeOn(Schedulers.io())
                .doFinally { synchronized(this) { if (fetchSubject === subject) clearFetchSubject() } }
                .subscribeBy(
                    onError = {
                        synchronized(this) {
                            Logger.getDefaultLogger().error(tag, "Error reading summary from backend", it)
                            fetchSubject?.onError(it)
                            fetchSubject = null
                        }
                    },
                    onSuccess = {
                        synchronized(this) {
                            // After waiting callers complete, the database subscription is
                            // disposed outside the lock, so later local changes no longer replace
                            // the backend summary.
                            fetchSubject?.onComplete()
                            fetchSubject = null
                        }
                        observer.dispose()
                        summarySubject.onNext(it)
                    }
                )
        }
        // This is non-null here because every callback that clears it takes the same lock, so none
        // can run before this method returns.
        return fetchSubject!!
    }

    private fun clearFetchSubject() = synchronized(this) {
        fetchSubject = null
    }

    @Synchronized
    fun dispose() {
        // Only an unfinished fetch is failed, with a CancellationException, so that its callers
        // are released before the request is disposed.
        fetchSubject?.takeIf { !it.hasComplete() && !it.hasThrowable() }
            ?.onError(java.util.concurrent.CancellationException("Summary fetch stopped"))
        subscription?.dispose()
    }

    /**
     * combineLatest emits nothing until all four DAO streams have produced a value, and after that
     * any change to one of them rebuilds the summary.
     */
    private fun createLocalObservable(): Observable<TimelineSummary> {
        val photoMasterDao = database.photoMasterDao()
        return Observable.combineLatest(
            photoMasterDao.observeAll(),
            photoMasterDao.observeCountByAlbum(PhotoAttrEntity.MediaType.PHOTO.name),
            photoMasterDao.observeCountByAlbum(PhotoAttrEntity.MediaType.VIDEO.name),
            photoMasterDao.observeCount()
        ) { timelineItemList, countPhotos, countVideos, countTrash ->
            buildSummary(timelineItemList, countPhotos, countVideos, countTrash)
        }
    }

    /**
     * The first list entry becomes the cover item, and an empty list gives null.
     */
    private fun buildSummary(
        timelineItemList: List<TimelineItemDto>,
        countPhotos: Int,
        countVideos: Int,
        countTrash: Int
    ) = TimelineSummary(
        timelineItemList.firstOrNull()?.toPhotoItem(),
        countPhotos,
        countVideos,
        countTrash
    )

    /**
     * Both calls use the same token and the same user or family id, and each call retries and maps
     * REST errors on its own.
     */
    private fun createRemoteSingle(c: PhotosApi): Single<TimelineSummary> {
        val singleSummary = c.getUserPhotos(
            PhotoManager.token,
            PhotoManager.getUserOrFamilyId(localSource)
        )
            .withRetry()
            .mapRestErrors()
        val singlePhotoLast = c.getPhotosFirst(
            PhotoManager.token,
            PhotoManager.getUserOrFamilyId(localSource),
            1,
            null
        )
            .withRetry()
            .mapRestErrors()
        // zip waits for both responses, and a failure in either one fails the whole Single, which
        // ends in fetchSummary's onError.
        return Single.zip(
            singleSummary,
            singlePhotoLast,
            { summaryDto, photoItemListDto -> combineSummary(summaryDto, photoItemListDto) }
        )
    }

    /**
     * The cover is the first returned item, or null when the list is empty, and the counts come
     * straight from the summary DTO.
     */
    private fun combineSummary(
        summaryDto: PhotosSummaryDto,
        photoItemListDto: PhotoItemListDto,
    ) = TimelineSummary(
        photoItemListDto.embedded.items.firstOrNull()?.toPhotoItem(-1),
        summaryDto.imageCount,
        summaryDto.videoCount,
        summaryDto.trashCount
    )

}
