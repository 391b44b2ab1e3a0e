/*
 * Runs at most one backend scan at a time for the primary or secondary store and reports how it
 * ends. startScan either returns the subject of the scan already running or creates a new one. In
 * the new case it subscribes a deferred scan chain on the io scheduler and passes the result to
 * that subject and to the upload controller's backendReady and scanStatus streams. createScanChain
 * reads the local database and preferences at subscription time to choose full or incremental
 * scanners. cancel disposes the chain and fails the shared subject, so waiting callers receive a
 * CancellationException.
 */
package com.evsatro.cloudikephotos.core.timeline.scanbackend

import com.evsatro.cloudikephotos.media.create

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.CancellationException

class BackendScanController(private val isPrimary: Boolean) {

    private val logTag = "PhBkScanInternal" + isPrimary.toFlagSuffix()
    private val evsatroService: PhotosApi by lazy { PhotosApi.create() }

    @Volatile
    private var completionSubject: CompletableSubject? = null

    @Volatile
    private var scanDisposable: Disposable? = null


    @Synchronized
    fun startScan(fullScan: Boolean): Completable {
        // A missing or terminated subject means no scan is running; otherwise the existing subject
        // is returned below, so concurrent callers share one scan.
        if (completionSubject == null || completionSubject!!.hasComplete() || completionSubject!!.hasThrowable()) {
            completionSubject = CompletableSubject.create()
            // defer postpones the database reads in createScanChain until subscription, and
            // subscribeOn moves that subscription onto an io thread.
            val code = Completable.defer { createScanChain(fullScan) }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { markRunning() }
                .doFinally { clearSubject() }
            // The callbacks lock on this controller, so they cannot run until startScan releases
            // its lock, which keeps completionSubject non-null for the return below.
            scanDisposable = code.subscribeBy(
                onError = {
                    synchronized(this) {
                        Logger.getDefaultLogger().error(logTag, "Error reading timeline from backend", it)
                        completionSubject?.also { it1 -> it1.onError(it) }
                        completionSubject = null
                        PhotoManager.uploadController.backendReady.onNext(false)
                        PhotoManager.uploadController.scanStatus.run {
                            onNext(value!!.copy(backendScanStatus = ScanStatus.Status.FAILED))
                        }
                    }
                },
                onComplete = {
                    synchronized(this) {
                        completionSubject?.onComplete()
                        completionSubject = null
                        PhotoManager.uploadController.backendReady.onNext(true)
                        PhotoManager.uploadController.scanStatus.run {
                            onNext(value!!.copy(backendScanStatus = ScanStatus.Status.SUCCEEDED))
                        }
                    }
                }
            )
        }
        return completionSubject!!
    }

    @Synchronized
    fun cancel() {
        // Disposing stops the chain, so neither callback runs; the subject is failed here so
        // callers already holding it are not left waiting.
        scanDisposable?.dispose()
        completionSubject?.let {
            if (!it.hasComplete() && !it.hasThrowable()) it.onError(CancellationException("Backend scan cancelled"))
        }
        completionSubject = null
    }

    private fun createScanChain(fullScan: Boolean): Completable {
        val db = PhotoManager.getDatabase(isPrimary)
        val prefs = PhotoManager.getPrefs(isPrimary)

        // An earlier photo listing counts only if photo rows exist and a last-update timestamp was
        // stored; if either is missing, a full scan is forced.
        val photosEnumeratedBefore = db.photoMasterDao().countPhotos() > 0 && prefs.photosLastUpdatedAt > 0L
        val photosEnumeratedBeforeFullScan = fullScan || !photosEnumeratedBefore

        val trashEnumeratedBefore = db.photoMasterDao().countPending() > 0
                && prefs.photoTrashLastUpdatedAt > 0 && prefs.photoTrashOperationsLastCreatedAt > 0L
        val trashEnumeratedBeforeFullScan = fullScan || !trashEnumeratedBefore

        val scanSet = listOf(
            if (photosEnumeratedBeforeFullScan) {
                BackendFullScan(false, isPrimary, evsatroService)
            } else {
                BackendIncrementalScan(isPrimary, evsatroService)
            },
            if (trashEnumeratedBeforeFullScan) {
                BackendFullScan(true, isPrimary, evsatroService)
            } else {
                BackendIncrementalScan(isPrimary, evsatroService)
            }
        )
        check(scanSet.size == 2) { "There must be 2 scanners in the list" }
        // Example: fullScan false, photos present with a timestamp, but no pending rows gives
        // incremental photos and full trash, so the concat branch runs the full trash scan before
        // the incremental one. Two full scans run together via merge, and two incremental ones
        // reduce to the first scanner.
        if (scanSet.all { it is BackendFullScan }) {
            val backendScans = scanSet.map { scanner -> Completable.create(scanner) }
            return Completable.merge(backendScans)
        } else if (scanSet.all { it is BackendIncrementalScan }) {
            return Completable.create(scanSet[0])
        } else {
            val backendScans =
                scanSet.firstOrNull { it is BackendFullScan } ?: error("Expected both types of scanners in the list")
            val backendIncremental =
                scanSet.firstOrNull { it is BackendIncrementalScan } ?: error("Expected both types of scanners in the list")
            return Completable.concat(listOf(backendScans, backendIncremental).map { scanner -> Completable.create(scanner) })
        }
    }

    private fun markRunning() {
        PhotoManager.uploadController.scanStatus.run {
            // value!! requires scanStatus to already hold a value; only its backend status field
            // is replaced.
            onNext(value!!.copy(backendScanStatus = ScanStatus.Status.RUNNING))
        }
    }

    private fun clearSubject() {
        synchronized(this) {
            // Only a terminated subject is cleared, so an old chain that finishes late does not
            // drop the subject of a scan started after cancel.
            if (completionSubject?.let { it.hasComplete() || it.hasThrowable() } == true) completionSubject = null
        }
    }
}
