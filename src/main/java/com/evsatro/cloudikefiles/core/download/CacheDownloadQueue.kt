/*
 * Builds a list of file items that point at local cache copies, reusing cached files where it can
 * and downloading the rest. Each requested item is first checked against its CacheEntry in Realm.
 * Current copies go straight to the result. The others are served from an older copy when offline,
 * or queued as DownloadItems when online. The total size of the queued files is checked against
 * free space in the cache directory before any download starts, and each finished download reports
 * back through addResultItem. The shared counter in addResultItem emits the Single once every
 * requested item has been added, whichever thread finishes last.
 */
package com.evsatro.cloudikefiles.core.download

import android.os.StatFs
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.entity.CacheEntry
import com.evsatro.cloudikefiles.core.exception.DownloadCancelled
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.evsatro.cloudikefiles.cache.NetworkStateReceiver
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.kotlin.where
import java.io.File
import java.net.UnknownHostException

/**
 * fileItemList sets how many results must be collected before the Single succeeds.
 */
class CacheDownloadQueue(
    private val fileItemList: List<FileItem>
) : SingleOnSubscribe<List<FileItem>> {
    /**
     * Holds the subscriptions of all running downloads, so that one error or a cancel of the
     * Single can stop them together.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    override fun subscribe(emitter: SingleEmitter<List<FileItem>>) {
        Logger.getDefaultLogger().verbose(CDQ_TAG, "Start subscribe")

        // Sum of the sizes of the files queued for download; items served from the cache do not
        // count toward it.
        var localSize = 0L
        // Number of items added to resultList so far; it is only changed inside addResultItem.
        var count: Int = 0
        val resultList: MutableList<FileItem> = mutableListOf()
        val cacheList: MutableList<DownloadItem> = mutableListOf()
        // Free space is measured once, before any item is examined, for the directory the cache
        // files are written into.
        val availableSize = getAvailableBytes(FileManager.cacheManager.ensureCacheDir(false))

        // Emits the result once every requested item has been added
        fun addResultItem(fileItem: FileItem, cachePath: String) = synchronized(resultList) {
            // The lock is needed because download completions call this from computation threads,
            // while cached items are added on the subscribing thread. Example: with three
            // requested items, one cached and two downloaded, the count reaches 3 only after the
            // second download completes, and only then is the list emitted. With an empty
            // fileItemList this never runs, so nothing is emitted.
            resultList.add(FileItem.withCachePath(fileItem, cachePath))
            if (++count == fileItemList.size) {
                Logger.getDefaultLogger().verbose(
                    CDQ_TAG, "Emit FileItem list - count item(${resultList.size}). " +
                            "Total file upload size - $localSize byte"
                )
                emitter.onSuccess(resultList)
            }
        }

        // The Realm is closed when this block ends, so anything kept for the later downloads must
        // be copied out of it first.
        FileManager.instance.realm.use { realm: Realm ->
            fileItemList.forEach forFileItem@{ fileItem: FileItem ->
                // Check is exist
                realm.where<CacheEntry>()
                    .equalTo("path", fileItem.path)
                    .findFirst()
                    .also { prevCacheResult: CacheEntry? ->
                        if (prevCacheResult != null &&
                            File(
                                prevCacheResult.cachePath +
                                        File.separator +
                                        fileItem.name
                            ).exists() &&
                            fileItem.version == prevCacheResult.size
                        ) {
                            // Reuse needs three things: an entry for the path, the file present at
                            // cachePath plus the item name, and the entry's stored size equal to
                            // the item's version.
                            Logger.getDefaultLogger().verbose(
                                CDQ_TAG, "FileItem '${fileItem.name}' - is " +
                                        "actual and added " + "in result unchanged"
                            )    // File exist
                            addResultItem(fileItem, prevCacheResult.cachePath)
                        } else { // New file or old version
                            // Without a network the item can only be served from a copy already on
                            // disk, even an outdated one.
                            if (!NetworkStateReceiver.getNetworkState(FileManager.appContext).isConnected) { // Offline check
                                Logger.getDefaultLogger()
                                    .verbose(CDQ_TAG, "Bad network connected")
                                if (prevCacheResult != null && File(prevCacheResult.cachePath + File.separator + fileItem.name).exists()) { // Old version
                                                                    Logger.getDefaultLogger().verbose(
                                                CDQ_TAG,"FileItem '${fileItem.name}' - an old " +
                                                        "version of the file was added to the result")
                                                                        // return@forFileItem only moves on to the next item;
                                                                        // it does not leave subscribe.
                                                                        addResultItem(fileItem, prevCacheResult.cachePath).also {// Add old file
                                        return@forFileItem
                                    }
                                }
                                Logger.getDefaultLogger().verbose(
                                    CDQ_TAG, " FileItem '${fileItem.name}' " +
                                            "- error occurred during offline cache work." +
                                            " Realm result == null or file is not exist." +
                                            " Emitter.onError."
                                )
                                // As above, return@forFileItem skips to the next item after the
                                // error is emitted.
                                emitter.onError(UnknownHostException()).also { return@forFileItem }
                            } else { // Online work with cache
                                // A cache file location is prepared for the path and a fresh entry
                                // is built from it. For an existing entry, only its cachePath and
                                // size are taken over from this new one.
                                var newCacheResult = FileManager.cacheManager.createCacheItem(  // Creating
                                    fileItem,
                                    FileManager.cacheManager.prepareCacheFile(
                                        fileItem.path
                                    )
                                )
                                // Captured before newCacheResult is replaced below, because only
                                // an entry that is not yet in Realm must be written there after
                                // its download.
                                val isNewCache = prevCacheResult == null

                                if (prevCacheResult == null) {
                                    Logger.getDefaultLogger().verbose(
                                        CDQ_TAG, "FileItem '${fileItem.name}' -"
                                                + " added new cache entry"
                                    )
                                } else {
                                    Logger.getDefaultLogger().verbose(
                                        CDQ_TAG, "FileItem '${fileItem.name}' - " +
                                                " existing cache entry has been modified"
                                    )

                                    // The existing entry is managed, so changing its fields needs
                                    // a write transaction.
                                    realm.executeTransaction {
                                        prevCacheResult.cachePath = (newCacheResult.cachePath)
                                        prevCacheResult.size = (newCacheResult.size)
                                    }
                                }
                                // From here on, the item refers to the entry that will be kept:
                                // either the updated managed one or the new unmanaged one.
                                newCacheResult = prevCacheResult ?: newCacheResult

                                localSize += fileItem.size
                                cacheList.add(
                                    DownloadItem().apply {
                                        // copyFromRealm detaches a managed entry, so it stays
                                        // usable after this Realm is closed and on download
                                        // threads; an unmanaged entry is used as is.
                                        this.cacheModel = if (newCacheResult.isManaged) {
                                            realm.copyFromRealm(newCacheResult)
                                        } else {
                                            newCacheResult
                                        }
                                        this.fileItem = fileItem
                                        this.newEntry = isNewCache
                                    })
                            }
                        }
                    }
            }
        }

        // Equal sizes pass: 500 bytes queued with 500 available still starts the downloads.
        if (localSize <= availableSize) {
            Logger.getDefaultLogger().verbose(
                CDQ_TAG, "Starting the file caching process. Amount of " +
                        "elements - ${cacheList.size}. " +
                        "Total file upload size - $localSize byte"
            )
            // Each item's download is started first, and then its progress stream is subscribed to
            // for logging, failure and completion.
            cacheList.forEach { cacheItem: DownloadItem ->
                FileManager.downloader.downloadToDir(
                    cacheItem.fileItem,
                    cacheItem.cacheModel.cachePath
                )
                // Progress is observed on the computation scheduler, so the callbacks below run
                // off the subscribing thread.
                disposables += FileManager.downloader.getItemContent(
                    cacheItem.fileItem
                )
                    .subscribeOn(Schedulers.computation())
                    .subscribeBy(
                        onError = { error: Throwable ->
                            when (error) {
                                is DownloadCancelled ->
                                    Logger.getDefaultLogger().verbose(
                                        CDQ_TAG,
                                        "FileItem '${cacheItem.fileItem.name}' - " +
                                                "download cancelled for ${error.fileItem}"
                                    )
                                else -> {
                                    // A cancelled download is only logged, and its item is not
                                    // added to the result; any other error fails the Single. In
                                    // both cases clear() then disposes the progress subscriptions
                                    // of every item, not just this one.
                                    Logger.getDefaultLogger().verbose(
                                        CDQ_TAG,
                                        "FileItem '${cacheItem.fileItem.name}' - " +
                                                "error occurred during download. " +
                                                "Error message - ${error.message}"
                                    )
                                    emitter.onError(error)
                                }
                            }
                            disposables.clear()
                        },
                        onNext = { progressItem: FileItem ->
                            val operationDownload = progressItem.operation as OperationDownload?
                            Logger.getDefaultLogger().verbose(
                                CDQ_TAG,
                                "FileItem '${cacheItem.fileItem.name}' -" +
                                        " downloading progress " +
                                        operationDownload?.progress?.toString()
                            )
                        },
                        onComplete = {
                            Logger.getDefaultLogger().verbose(
                                CDQ_TAG,
                                "FileItem '${cacheItem.fileItem.name}' - " +
                                        "download completed successfully"
                            )
                            if (cacheItem.newEntry)
                                FileManager.instance.realm.use { cacheRealm ->
                                    cacheRealm.executeTransaction { transactionRealm ->
                                        Logger.getDefaultLogger().verbose(
                                            CDQ_TAG, "FileItem '${cacheItem.fileItem.name}' " + "- copy to " +
                                                    "realm or update"
                                        )
                                        // Only new entries are written here, because an existing
                                        // entry was already updated in its transaction above. A
                                        // fresh Realm instance is opened since the first one is
                                        // closed and this code runs on a computation thread.
                                        transactionRealm.copyToRealmOrUpdate(cacheItem.cacheModel)
                                    }
                                }
                            addResultItem(cacheItem.fileItem, cacheItem.cacheModel.cachePath)
                        }
                    )
            }
        } else {
            // When the queued total exceeds free space, no download starts and the error carries
            // both sizes.
            emitter.onError(
                NotEnoughSpaceException(
                    "There is not enough storage space available to " +
                            "download files", localSize, availableSize
                )
            )
        }
        // Registered last, so disposing the Single also disposes every download subscription added
        // above.
        emitter.setCancellable { disposables.dispose() }
    }

    /**
     * Example: 1000 available blocks of 4096 bytes give 4,096,000 bytes.
     */
    private fun getAvailableBytes(path: String): Long {
        val stat = StatFs(path)
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    /**
     * Pairs an item with the cache entry it downloads into. newEntry set to true means the entry
     * must be written to Realm when the download completes.
     */
    class DownloadItem {
        lateinit var fileItem: FileItem
        lateinit var cacheModel: CacheEntry
        var newEntry: Boolean = true
    }

    companion object {
        private const val CDQ_TAG = "CacheDownloadQueContent"
    }
}
