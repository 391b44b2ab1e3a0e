package com.evsatro.cloudikephotos.core.timeline.operations

import android.net.Uri
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.download.DownloadStatus
import com.evsatro.cloudikephotos.core.download.PhotoDownloader
import com.evsatro.cloudikephotos.core.timeline.Timeline
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * The photo operations of one timeline (personal or family): each posts its backend operations,
 * waits until they are done and then reads the changes back with an incremental scan.
 */
class TimelineOperations(private val isFamily: Boolean, private val timeline: Timeline) {

    /** Moves the photos to the trash. */
    fun deletePhotos(items: List<PhotoItem>): Completable =
        run("delete_items", items, false, isFamily)

    /** Takes the photos out of the trash. */
    fun restorePhotos(items: List<PhotoItem>): Completable =
        run("restore_items", items, true, isFamily)

    /** Copies the other timeline's photos (personal or family) into this one. */
    fun addToTimeline(items: List<PhotoItem>): Completable =
        run("add_items", items, false, !isFamily)

    /** Downloads the photos into the folder Uri, reporting each one's progress. */
    fun downloadPhotos(items: List<PhotoItem>, folder: Uri): Observable<DownloadStatus> =
        Observable.create(PhotoDownloader(items, folder, false, isFamily, PhotoManager.getDatabase(isFamily)))
            .subscribeOn(Schedulers.io())

    private fun run(action: String, items: List<PhotoItem>, isTrash: Boolean, sourceFamily: Boolean): Completable =
        Completable.defer {
            val sourceUrl = PhotoManager.baseUrl.trimEnd('/') + "/api/2/users/" +
                PhotoManager.getUserOrFamilyId(sourceFamily) + "/photos/items/"
            val urls = items.mapNotNull { it.backendId }.map { sourceUrl + it }
            runBatchedOperations(PhotoManager.getUserOrFamilyId(isFamily), action, urls, isTrash, timeline.evsatroService, true)
                // Deferred: the timeline is read again only once the operations are done.
                .andThen(Completable.defer { timeline.scanBackend(false) })
        }.subscribeOn(Schedulers.io())
}
