/*
 * Connects the cleaner core to the app and adds formatting and storage helpers for the cleaner
 * screens. prepareCleaner reads the server URL, auth token and user id and passes them to the
 * core. It then registers four cleaner types and starts a full analysis when storage access is
 * granted. analyze and clean launch one coroutine per registered cleaner on the core's scope and
 * keep each Job in jobs until it completes, which is what cancelAll acts on. prepareCleaner must
 * succeed first, because with an empty cleaners map neither analyze nor clean launches anything.
 */
package com.evsatro.evsatro.ui.cleaner

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import android.os.storage.StorageManager
import com.BackendConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.tool.hasStorageAccess
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikecleaner.core.CleanerManager
import com.evsatro.cloudikecleaner.core.CleanerManagerHolder
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.core.data.items.CleanableItem
import com.vestel.cloud.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.UUID

object CleanerHelper {

    /**
     * This getter reads the holder on each access, so scope also always comes from the holder's
     * current manager.
     */
    private val core: CleanerManager get() = CleanerManagerHolder.cleanerManager
    private val scope: CoroutineScope get() = core.scope

    @JvmStatic
    fun prepareCleaner() = runBlocking {
        val url = BackendConfig.getServerUrl()
        val token = PreferencesStore.getAuthToken()
        val userId = PreferencesStore.getProfileUserId()
        // A missing URL logs and returns before cleaners is cleared, so any previously registered
        // cleaners stay in place.
        if (url.isNullOrBlank()) {
            return@runBlocking logDebug(
                TAG,
                "Cleaner can't be prepared"
            )
        }

        // A user id of zero or below is treated the same as no profile.
        if (token.isNullOrBlank() || userId == null || userId <= 0L) {
            return@runBlocking logDebug(
                TAG,
                "Cleaner can't be prepared"
            )
        }

        core.prepareToWork(token, url, userId.toString(), MiscUtils.getUserAgent())

        // Clearing first makes a repeated prepare replace the registered cleaners instead of
        // merging with them.
        cleaners.clear()
        cleaners[CleanerType.DOWNLOAD] = core.getCleaner(CleanerType.DOWNLOAD)
        cleaners[CleanerType.APK] = core.getCleaner(CleanerType.APK)
        cleaners[CleanerType.THUMBNAIL] = core.getCleaner(CleanerType.THUMBNAIL)
        cleaners[CleanerType.PHOTO] = core.getCleaner(CleanerType.PHOTO)

        // Without storage access, the cleaners are registered but no analysis starts.
        if (hasStorageAccess()) analyze(true)
        else logDebug(
            TAG,
            "No permissions to analyze"
        )
    }

    /**
     * Shared by every analyze and clean job; a failure in any of them is reported through the app
     * instance.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, t ->
        App.getInstance().onOperationFailed(t, t.message, null, true)
    }

    /**
     * Stays empty until prepareCleaner gets past both checks.
     */
    val cleaners = HashMap<CleanerType, Cleaner>()

    @Suppress("MemberVisibilityCanBePrivate")
    val cleanerItems = mutableMapOf<CleanerType, MutableList<CleanableItem>>()
    private val jobs = mutableSetOf<Job>()

    @Suppress("SameParameterValue")
    fun analyze(full: Boolean) {
        // Each analysis resets the result lists, and every registered type starts again with an
        // empty list.
        cleanerItems.clear()
        cleaners.forEach { (type, cleaner) ->
            cleanerItems[type] = mutableListOf()
            val job = scope.launch(exceptionHandler) {
                cleaner.analyze(full)
            }
            jobs.add(job)
            // This runs on normal completion, failure or cancellation alike, so the set holds only
            // jobs still in progress.
            job.invokeOnCompletion {
                logDebug(TAG, "${cleaner.type} cleaner job is Completed")
                jobs.remove(job)
            }
        }
    }

    fun clean(items: Map<CleanerType, List<CleanableItem>>) {
        cleaners.forEach { (type, cleaner) ->
            val job = scope.launch(exceptionHandler) {
                // A type with no entry or an empty list still gets a job, which finishes without
                // calling clean.
                val list = items[type]
                if (!list.isNullOrEmpty()) cleaner.clean(list)
            }
            jobs.add(job)
            job.invokeOnCompletion {
                logDebug(TAG, "${cleaner.type} cleaner job is Completed")
                jobs.remove(job)
            }
        }
    }

    fun cancelAll() {
        // This only signals cancellation; each job leaves the set through its completion handler.
        jobs.forEach {
            it.cancel()
        }
    }

    private const val TAG = "CleanerHelper"

    fun describeFile(file: File): String {
        val size = formatByteCount(file.length())
        val date = MiscUtils.formatRelativeTime(file.lastModified())
        return getString(
            R.string.l_files_itemDateFormat,
            size,
            date
        )
    }

    /**
     * Lowercasing lets "JPG" match "jpg". Any unlisted extension, including an empty one, gets the
     * default icon.
     */
    fun getIconForExtension(extension: String): Int {
        return when (extension.lowercase()) {
            "jpg", "png", "gif" -> R.drawable.icon_list_image
            "mp3", "aac", "flac", "wav", "wma" -> R.drawable.icon_list_audio
            "mp4", "mkv", "avi" -> R.drawable.icon_list_video
            "doc", "docx" -> R.drawable.icon_list_document_office
            "xls", "xlsx" -> R.drawable.icon_list_spreadsheet
            "ppt", "pptx" -> R.drawable.icon_list_presentation
            "rtf", "txt" -> R.drawable.icon_list_document_text
            "pdf" -> R.drawable.icon_list_ebook_pdf
            "ebook" -> R.drawable.icon_list_ebook
            "zip", "7z", "rar" -> R.drawable.icon_list_archive
            "apk" -> R.drawable.icon_list_application
            "bin" -> R.drawable.icon_list_binary
            "exe" -> R.drawable.icon_list_application
            else -> R.drawable.icon_list_default
        }
    }

    /**
     * si picks base 1000 instead of 1024. For example, used 0 and total 2048 gives "0 / " followed
     * by the formatted 2048 bytes.
     */
    fun formatUsage(used: Long, total: Long, si: Boolean = false): String = buildString {
        if (used > 0) {
            append(formatByteCount(used, longBase = if (si) 1000 else 1024))
            append(" / ")
        } else append("0 / ")
        append(formatByteCount(total, longBase = if (si) 1000 else 1024))
    }

    fun getStorageInfo(): StorageInfo {
        var totalBytes = 0L
        var usedBytes = 0L
        // This array can hold null entries for volumes that are not available; those entries are
        // logged and skipped below.
        val extDirs = appContext.getExternalFilesDirs(null)
        val storageManager = appContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        extDirs.forEach { file ->
            val volume = file?.let { storageManager.getStorageVolume(it) }
            if (volume == null) {
                logError(
                    TAG,
                    "Could not determinate StorageVolume for ${file?.path}"
                )
            } else {
                val total: Long
                val free: Long
                // From API 26 on, the primary volume is measured through StorageStatsManager for
                // the default storage UUID; every other volume uses the directory's own total and
                // free space.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && volume.isPrimary) {
                    val uuid: UUID = StorageManager.UUID_DEFAULT
                    val storageStatsManager =
                        appContext.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                    total = storageStatsManager.getTotalBytes(uuid)
                    free = storageStatsManager.getFreeBytes(uuid)
                } else {
                    total = file.totalSpace
                    free = file.freeSpace
                }
                totalBytes += total
                // Used space is total minus free, so a 64 GB volume with 20 GB free adds 44 GB
                // here.
                usedBytes += total - free
            }
        }
        return StorageInfo(totalBytes, usedBytes)
    }

}
