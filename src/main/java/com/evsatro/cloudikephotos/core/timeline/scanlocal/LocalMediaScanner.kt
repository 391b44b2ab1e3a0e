/*
 * Runs a full local gallery scan as a Completable, blocking the subscribing thread until it ends.
 * After a storage permission check it calls daoHelper.initNonExistingFileIds, then for each
 * LocalMediaTypeContainer builds a cursor Observable through MediaRepoFactory and drives a fresh
 * LocalScanObserver over it synchronously, and finally calls cleanupNonExisting. Success completes
 * the Completable, and any throwable, including an error an observer recorded, goes to onError.
 * Progress reaches callers only through the two BehaviorSubjects passed on to each observer.
 */
package com.evsatro.cloudikephotos.core.timeline.scanlocal

import android.Manifest
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Build.VERSION_CODES.Q
import android.os.Environment
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.util.hasAllPermissions
import com.evsatro.logging.Logger
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.subjects.BehaviorSubject
import kotlin.system.measureTimeMillis

class LocalMediaScanner(
    private val scanStatusSubj: BehaviorSubject<ScanStatus>,
    private val firstChunkReadSubj: BehaviorSubject<Boolean>,
) : CompletableOnSubscribe {

    /**
     * Both are assigned at the start of each subscribe call, and scanLocalMedia and scanContainer
     * read them, so those must only run from subscribe.
     */
    private lateinit var emitter: CompletableEmitter
    private lateinit var daoHelper: LocalScanDaoHelper

    /**
     * getDatabase(false) runs on the first access of database and its result is reused; NONE mode
     * adds no locking, and every access here happens on the thread running subscribe.
     */
    private val databaseLazy = lazy(LazyThreadSafetyMode.NONE) {
        PhotoManager.getDatabase(false)
    }
    private val database: PhotoDatabase get() = databaseLazy.value

    override fun subscribe(emitter: CompletableEmitter) {
        Logger.getDefaultLogger().info(TAG, "Start reading from local gallery on thread ${Thread.currentThread().name}")
        this.emitter = emitter
        daoHelper = LocalScanDaoHelper()
        try {
            measureTimeMillis {
                scanLocalMedia()
            }.apply {
                Logger.getDefaultLogger().verbose(TAG, "Local gallery scan took: $this")
            }
            emitter.onComplete()
        } catch (err: Throwable) {
            Logger.getDefaultLogger().warn(TAG, "Error reading local gallery", err)
            emitter.onError(err)
        } finally {
            Logger.getDefaultLogger().info(TAG, "Finished reading from local gallery.")
        }
    }

    private fun scanLocalMedia() {
        // Without storage permission the emitter gets PermissionsNotGrantedException listing
        // requiredPermissions, and the method returns before any database work.
        val hasStoragePermission = hasStoragePermission(PhotoManager.context)
        if (!hasStoragePermission) {
            val err = PermissionsNotGrantedException(requiredPermissions)
            Logger.getDefaultLogger().error(TAG, "Some or all of the REQUIRED permissions denied, finished: $requiredPermissions")
            emitter.onError(err)
            return
        }
        // ACCESS_MEDIA_LOCATION on Android 10+ is optional: its absence is only logged and the
        // scan continues.
        if (SDK_INT >= Q) {
            val optionalPermissions = listOf(
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            val hasOptionalPermission = hasAllPermissions(PhotoManager.context, optionalPermissions)
            if (!hasOptionalPermission) {
                Logger.getDefaultLogger().warn(TAG, "Optional permission denied: ${Manifest.permission.ACCESS_MEDIA_LOCATION}")
            }
        }
        // initNonExistingFileIds here and cleanupNonExisting at the end bracket all container
        // scans; the cleanup half runs only if every container was scanned without disposal.
        measureTimeMillis {
            daoHelper.initNonExistingFileIds(database)
        }.apply {
            Logger.getDefaultLogger().verbose(TAG, "#benchmark-local Mark all non existing took $this")
        }

        // Containers are scanned one at a time in enum declaration order; a disposal seen after
        // any container returns early, skipping the remaining containers and the cleanup.
        LocalMediaTypeContainer.values().forEach { container ->
            measureTimeMillis {
                scanContainer(container)
            }.apply {
                Logger.getDefaultLogger().debug(TAG, "Scanning took $this")
            }
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(TAG, "Scanning cancelled")
                return
            }
        }
        if (!emitter.isDisposed) {
            measureTimeMillis {
                daoHelper.cleanupNonExisting(database)
            }.apply {
                Logger.getDefaultLogger().verbose(TAG, "#benchmark-local Delete non existing took $this")
            }
        }
    }

    private fun scanContainer(mediaTypeContainer: LocalMediaTypeContainer) {
        Logger.getDefaultLogger().info(TAG, "Scanning media of type $mediaTypeContainer")
        val projection = arrayOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )
        val observer = LocalScanObserver(
            context = PhotoManager.context,
            db = database,
            localScanDaoHelper = daoHelper,
            mediaTypeContainer = mediaTypeContainer,
            scanStatusSubj = scanStatusSubj,
            firstChunkReadSubj = firstChunkReadSubj,
        )
        // Ties disposal of the Completable to this container's observer, which then stops between
        // rows and between processing stages.
        emitter.setDisposable(observer)
        // With no scheduler in the chain, subscribeWith returns only after the cursor source has
        // finished; an error the observer recorded is then thrown, so subscribe reports it through
        // onError.
        MediaRepoFactory.createCursorObservable(PhotoManager.context, projection, mediaTypeContainer)
            .subscribeWith(observer).apply {
                error?.also {
                    throw it
                }
            }
            .dispose()
    }

    companion object {
        private const val TAG = "PhLocalScanOnSubs"

        val requiredPermissions: List<String> = listOf(Manifest.permission.READ_EXTERNAL_STORAGE)

        /**
         * On Android 11+ all-files access alone is enough; otherwise every entry of
         * requiredPermissions must be granted, e.g. an Android 11 app without all-files access but
         * with READ_EXTERNAL_STORAGE still gets true.
         */
        fun hasStoragePermission(context: Context): Boolean {
            var hasPermission = false
            if (SDK_INT >= VERSION_CODES.R) {
                hasPermission = Environment.isExternalStorageManager()
            }
            if (!hasPermission) hasPermission = hasAllPermissions(context, requiredPermissions)
            return hasPermission
        }
    }
}
