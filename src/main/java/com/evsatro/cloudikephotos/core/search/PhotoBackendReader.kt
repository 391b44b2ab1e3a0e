/*
 * Reads every photo page for the given suggestion ids from the backend and indexes each page into
 * the local database, as the body of an RxJava Completable. subscribe stores the emitter in a
 * field that readPhotos then reads, so readPhotos must run only after subscribe has set it. Pages
 * come from fetchPhotoPage, first with a null link and then with each page's next link. The
 * emitter is checked before the fetch, before indexing and before following the link. Database
 * write times are summed per run and logged along with the total scan time.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.timeline.scanbackend.fetchPhotoPage
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe

class PhotoBackendReader(
    private val suggestionIds: List<String>,
    private val cloudOnly: Boolean,
    evsatroService: PhotosApi,
    private val db: PhotoDatabase,
) : CompletableOnSubscribe {

    /**
     * Set at the start of subscribe; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var emitter: CompletableEmitter
    /**
     * Sums milliseconds of index writes. It is never reset, so subscribing the same instance twice
     * logs the combined total of both runs.
     */
    private var dbTimeTotal = 0L
    private val cloudService: PhotosApi = evsatroService

    private val logTag = "PhSearchPhotoRead" + cloudOnly.toFlagSuffix()

    override fun subscribe(emitter: CompletableEmitter) {
        Logger.getDefaultLogger().debug(logTag, "Start reading from backend on ${Thread.currentThread().name}")
        // Must come before readPhotos, which reads the emitter only through this field.
        this.emitter = emitter
        try {
            val before = System.currentTimeMillis()
            readPhotos()
            val afterBackScan = System.currentTimeMillis()
            // A cancelled scan still reaches onComplete below; the disposed emitter ignores it.
            if (emitter.isDisposed) Logger.getDefaultLogger().info(logTag, "#benchmark-search NOTE scan was cancelled")
            Logger.getDefaultLogger().info(logTag, "#benchmark-search Total db update time $dbTimeTotal")
            Logger.getDefaultLogger().info(logTag, "Backend scan took ${afterBackScan - before}")
            emitter.onComplete()
        } catch (t: Throwable) {
            // Covers exceptions thrown by fetchPhotoPage or indexItems on any page.
            Logger.getDefaultLogger().error(logTag, "Error reading from backend", t)
            emitter.onError(t)
        } finally {
            Logger.getDefaultLogger().debug(logTag, "Finished reading from backend")
        }
    }

    private fun readPhotos() {
        // Returning here also skips the per-run summary logs and leaves dbTimeTotal unchanged.
        if (emitter.isDisposed) return
        var count = 0
        var watcherTime = 0L
        var nextToGet: String? = null

        do {
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug(logTag, "Reading backend cancelled")
                break
            }
            // Not from the trash, and a null offset sets no lower
            // date bound. A null nextToGet requests the first page.
            val photoPageDto = fetchPhotoPage(
                cloudService,
                cloudOnly,
                false,
                null,
                suggestionIds,
                nextToGet,
            )

            val mediaItemsDto = photoPageDto.embedded.items
            Logger.getDefaultLogger().info(logTag, "Photos read: ${mediaItemsDto.size}")
            // A page counts even when cancellation then stops it from being indexed.
            count += mediaItemsDto.size
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug(logTag, "Reading backend cancelled")
                break
            }
            val before = System.currentTimeMillis()
            // Each page is indexed separately, so pages indexed before a cancel or failure stay in
            // the database.
            SearchIndexManager.indexItems(mediaItemsDto, db)
            val afterDbUpdate = System.currentTimeMillis()
            val dbTime = afterDbUpdate - before
            Logger.getDefaultLogger().info(
                logTag, "#benchmark-search Items added so far: $count; " +
                        "Items added now: ${mediaItemsDto.size}"
            )
            Logger.getDefaultLogger().info(logTag, "#benchmark-search DB transaction took $dbTime")
            watcherTime += dbTime

            // A third check after indexing keeps a cancelled scan from requesting the next page.
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().debug(logTag, "Reading backend cancelled")
                break
            }
            nextToGet = photoPageDto.links.next?.href
        } while (nextToGet != null)

        if (emitter.isDisposed) Logger.getDefaultLogger().info(logTag, "#benchmark-search NOTE scan was cancelled")
        Logger.getDefaultLogger().info(logTag, "#benchmark-search Total photos read: $count")
        Logger.getDefaultLogger().info(logTag, "#benchmark-search Total update photos in db took $watcherTime")
        // Reached only on a normal return; an exception skips this, so dbTimeTotal leaves out that
        // run's writes.
        dbTimeTotal += watcherTime
    }

}
