/*
 * Prepares PhotoManager from the stored server URL, auth token and profile id, then starts Rx jobs
 * that rescan a backend timeline, sync albums, observe the family and scan the device gallery.
 * Each long-running job keeps its Disposable in a field, so a second call while it runs returns
 * early, and it clears that field when it ends so a later call can start again. Results reach the
 * UI through StateFlows and a BehaviorSubject. Four Boolean flags are mirrored into
 * PreferencesStore, so they survive restarts. The backend, album and family reloads do nothing
 * until tryStartUpload has prepared PhotoManager. The object also holds layout size math,
 * thumbnail loading, share intents and paging separators.
 */
package com.evsatro.evsatro.ui.photos.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.paging.PagingData
import androidx.paging.insertSeparators

import com.BackendConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.evsatro.evsatro.App
import com.evsatro.evsatro.glide.GlideHelper
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.screenWidth
import com.evsatro.evsatro.tool.showToast
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.photos.family.FamilyEvent
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.evsatro.websocket.FamilyEvent as FamilyWebSocketEvent
import com.evsatro.evsatro.websocket.PhotoRemovedEvent
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.albums.AlbumRepository
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.dto.TimelineSummary
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.vestel.cloud.R

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@SuppressLint("CheckResult")
object PhotosHelper {
    private const val TAG = "PhotosHelper"

    /**
     * Subscription to the personal timeline's scan status. It is set by reloadLocal, which checks
     * it only for null, so the status observer is attached at most once per process.
     */
    private var scanStatusDisposable: Disposable? = null

    /**
     * Handle of the running personal backend scan. Non-null and not disposed means a scan is in
     * progress, and reloadBackend skips. It is volatile, so a write from an Rx callback thread is
     * visible to the next caller on another thread.
     */
    @Volatile
    private var personalBackendDisposable: Disposable? = null
    @Volatile
    private var familyBackendDisposable: Disposable? = null

    @Volatile
    private var personalAlbumsDisposable: Disposable? = null
    @Volatile
    private var familyAlbumsDisposable: Disposable? = null

    @Volatile
    private var localGalleryDisposable: Disposable? = null

    @Volatile
    private var familyItemDisposable: Disposable? = null
    @Volatile
    private var familyTimelineDisposable: Disposable? = null
    /**
     * Only handleAlbumWebSocketEvent uses this scope, to emit removal events. While it is null,
     * those events are never emitted.
     */
    private var coroutineScope: CoroutineScope? = null

    /**
     * The initial family state is read from the stored ids when the object is created.
     * reloadFamily recomputes it after each FamilyItem update.
     */
    private val familyState = MutableStateFlow(loadFamilyState())
    private val familyStateFlow = familyState.asStateFlow()

    private val timelineSummaryState = MutableStateFlow<TimelineSummary?>(null)
    private val timelineSummaryFlow = timelineSummaryState.asStateFlow()

    /**
     * The flow has no replay and no buffer. emit suspends until every current collector takes the
     * event, and with no collectors the event is simply lost.
     */
    private val webSocketEvents = MutableSharedFlow<PhotoRemovedEvent>(0)
    private val webSocketEventsFlow: SharedFlow<PhotoRemovedEvent> = webSocketEvents

    /**
     * Each flag's StateFlow starts from the persisted preference and is kept in step by the
     * matching setter below.
     */
    private val personalSyncingState = MutableStateFlow(PreferencesStore.isTimelinePersonalReloaded())
    private val personalSyncingFlow = personalSyncingState.asStateFlow()

    private val familySyncingState = MutableStateFlow(PreferencesStore.isTimelineFamilyReloaded())
    private val familySyncingFlow = familySyncingState.asStateFlow()

    private val personalUploadingState = MutableStateFlow(PreferencesStore.isAlbumsPersonalReloaded())
    private val personalUploadingFlow = personalUploadingState.asStateFlow()
    private val familyUploadingState = MutableStateFlow(PreferencesStore.isAlbumsFamilyReloaded())
    private val familyUploadingFlow = familyUploadingState.asStateFlow()

    /**
     * These read-only views let the UI collect the state without being able to push values.
     */
    val familyStateFlow0: StateFlow<FamilyEvent> get() = familyStateFlow
    val timelineSummaryFlow0: StateFlow<TimelineSummary?> get() = timelineSummaryFlow
    val webSocketEventsFlow0: SharedFlow<PhotoRemovedEvent> get() = webSocketEventsFlow

    /**
     * Pass null to stop album removal events from reaching webSocketEventsFlow0.
     */
    fun setCoroutineScope(scope: CoroutineScope?) {
        this.coroutineScope = scope
    }

    fun getCoroutineScope() = this.coroutineScope

    val personalSyncingFlow0: StateFlow<Boolean> get() = personalSyncingFlow

    val familySyncingFlow0: StateFlow<Boolean> get() = familySyncingFlow

    val personalUploadingFlow0: StateFlow<Boolean> get() = personalUploadingFlow

    val familyUploadingFlow0: StateFlow<Boolean> get() = familyUploadingFlow

    @Volatile
    private var personalSyncing = PreferencesStore.isTimelinePersonalReloaded()
    /**
     * This flag is set to true only when a personal backend scan completes, and back to false by
     * clearDisposables.
     */
    var isPersonalSyncing: Boolean
        get() = personalSyncing
        private set(value) {
            // The setter acts only on a real change, so the volatile field, the StateFlow and the
            // stored preference stay equal, and repeated sets write nothing.
            if (personalSyncing != value) {
                personalSyncing = value
                personalSyncingState.value = value
                PreferencesStore.setTimelinePersonalReloaded(value)
            }
        }

    @Volatile
    private var familySyncing = PreferencesStore.isTimelineFamilyReloaded()
    /**
     * Unlike the other three flags, this setter is public, so outside code can change the flag and
     * its stored preference.
     */
    var isFamilySyncing: Boolean
        get() = familySyncing
        set(value) {
            if (familySyncing != value) {
                familySyncing = value
                familySyncingState.value = value
                PreferencesStore.setTimelineFamilyReloaded(value)
            }
        }

    @Volatile
    private var personalUploading = PreferencesStore.isAlbumsPersonalReloaded()
    /**
     * This flag is set to true only when a personal album sync completes; no call here sets it
     * back to false.
     */
    var isPersonalUploading: Boolean
        get() = personalUploading
        private set(value) {
            if (personalUploading != value) {
                personalUploading = value
                personalUploadingState.value = value
                PreferencesStore.setAlbumsPersonalReloaded(value)
            }
        }

    @Volatile
    private var familyUploading = PreferencesStore.isAlbumsFamilyReloaded()
    var isFamilyUploading: Boolean
        get() = familyUploading
        private set(value) {
            if (familyUploading != value) {
                familyUploading = value
                familyUploadingState.value = value
                PreferencesStore.setAlbumsFamilyReloaded(value)
            }
        }


    /**
     * The subject starts as false, and new subscribers get the latest value at once. Only
     * onScanStatus pushes values into it.
     */
    private val scanStatusSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    val scanStatusObservable: Observable<Boolean>
        get() = scanStatusSubject

    enum class PhotosInstanceType {
        PERSONAL, FAMILY
    }

    /**
     * This is twice the horizontal album item spacing, read from resources on first use. NONE mode
     * means no locking is done on that first access.
     */
    private val albumSpace by lazy(LazyThreadSafetyMode.NONE) {
        2 * appContext.resources.getDimensionPixelSize(R.dimen.albums_item_space_horizontal)
    }

    val photoSpace: Int by lazy(LazyThreadSafetyMode.NONE) {
        appContext.resources.getDimensionPixelSize(R.dimen.albums_photo_items_list_space)
    }

    /**
     * spanCount must be positive. Example: screenWidth 1080, photoSpace 4 and spanCount 3 give
     * 1080/3 - 4*2 = 352. A single column takes the full screen width.
     */
    fun computeAlbumItemSize(spanCount: Int): Int =
        if (spanCount == 1) screenWidth else {
            screenWidth / spanCount - photoSpace * (spanCount - 1)
        }

    fun computePhotoItemSize(spanCount: Int): Int {
        val space = albumSpace
        // The method subtracts spanCount + 1 gaps, for both edges plus the spaces between items,
        // and splits the rest; integer division drops the remainder. Example: width 1080,
        // albumSpace 16 and 3 columns give (1080 - 64) / 3 = 338.
        return (screenWidth - space * (spanCount + 1)) / spanCount
    }

    /**
     * PhotoManager is prepared only when the URL and token are non-blank and the profile id is
     * positive. Otherwise the method returns false and changes nothing. The public start methods
     * call this first.
     */
    @JvmStatic
    fun tryStartUpload(): Boolean {
        val url = BackendConfig.getServerUrl()
        val token = PreferencesStore.getAuthToken()
        val profileId = PreferencesStore.getProfileUserId()
        return if (!url.isNullOrBlank() && !token.isNullOrBlank() && profileId != null && profileId > 0) {
            PhotoManager.prepare(
                baseUrl = url, token = token, profileId = profileId.toString(),
                userAgent = MiscUtils.getUserAgent(),
            )
            // This runs after prepare, so the stored auto-upload, Wi-Fi and video preferences
            // apply to the new session.
            applyUploadConfig()
            true
        } else false
    }

    /** Called once, right after PhotoManager.initialize: the default upload thresholds. */
    @JvmStatic
    fun init() {
        setUploadThresholdDefault()
    }

    @JvmStatic
    fun isAutoUploadEnabled(): Boolean = PreferencesStore.isAutoUpload

    /** Prepares PhotoManager for the signed-in session and scans the device gallery, which feeds the uploader. */
    @JvmStatic
    fun startAutoUpload() {
        if (tryStartUpload()) reloadLocal()
    }

    /** Prepares PhotoManager and reloads the personal timeline, albums and family from the backend. */
    @JvmStatic
    fun startSync() {
        // Only the personal timeline, the personal albums and the family are reloaded here. The
        // family timeline scan and the family albums are not started.
        if (!tryStartUpload()) return
        reloadBackend(PhotoManager.timeline, false)
        reloadAlbums(PhotoManager.albums)
        reloadFamily()
    }

    /** With the storage permission just granted, the device gallery is scanned. */
    @JvmStatic
    fun onStoragePermissionGranted() {
        if (tryStartUpload()) reloadLocal()
    }

    @JvmStatic
    fun applyUploadConfig() {
        // The current config is copied, so fields not named here keep their values. The Wi-Fi-only
        // preference is inverted into threeGUploadEnabled.
        val config = PhotoManager.uploadManager.config
        PhotoManager.uploadManager.config = config.copy(
            autoUploadEnabled = PreferencesStore.isAutoUpload,
            threeGUploadEnabled = !PreferencesStore.isAutoUploadWifi,
            videoUploadEnabled = PreferencesStore.isAutoUploadVideo,
        )
    }

    @JvmStatic
    fun setUploadThresholdDefault() {
        setUploadThreshold()
    }

    @JvmStatic
    fun setUploadThreshold(threshold: Float = 0.3f) {
        // Each call also forces roaming upload on and sets the video priority, overwriting
        // whatever values those fields held before.
        val config = PhotoManager.uploadManager.config
        PhotoManager.uploadManager.config = config.copy(
            isRoamingUploadEnabled = true,
            minBatteryLevel = threshold,
            videoUploadPriority = 0.5f
        )
    }

    // ##################################################################
    // ############### Timeline, Albums, Family ########################
    // ##################################################################

    fun reloadBackend(
        timeline: Timeline,
        fullReload: Boolean,
        onFinish: () -> Unit = {},
    ) {
        // The method does nothing until tryStartUpload has prepared PhotoManager.
        if (!PhotoManager.isPrepared) return
        // This is an identity comparison: only the exact PhotoManager.timeline instance counts as
        // personal. Any other Timeline uses the family fields and flag.
        val personal = timeline === PhotoManager.timeline
        when {
            // A scan already running for the same side makes this call return. A null or disposed
            // handle lets a new scan start.
            personal && personalBackendDisposable?.isDisposed == false -> return
            personal -> {}
            !personal && familyBackendDisposable?.isDisposed?.not() == true -> return
            else -> {}
        }
        logInfo(TAG, "Reloading of backend started, personal = $personal fullRefresh = $fullReload ")
        timeline.scanBackend(fullReload)
            .doOnSubscribe {
                // The handle is stored on subscribe, before any work runs, so a second call made
                // while this scan runs sees it and returns.
                assignBackendDisposable(personal, it)
            }
            .subscribeBy(
                onError = {
                    onFinish()
                    if (personal) {
                        // On failure, onFinish runs first, then the handle is cleared so the next
                        // call can retry. The syncing flag is left unchanged.
                        personalBackendDisposable = null
                    } else {
                        familyBackendDisposable = null
                    }
                    App.getInstance()
                        .onOperationFailed(it, "Reloading of backend", handle = true)
                },
                onComplete = {
                    logInfo(TAG, "Reloading of backend finished")
                    if (personal) {
                        personalBackendDisposable = null
                        // Only a completed scan sets the flag. The value is persisted and pushed
                        // to personalSyncingFlow0 before onFinish runs.
                        isPersonalSyncing = true
                    } else {
                        familyBackendDisposable = null
                        isFamilySyncing = true
                    }
                    onFinish()
                })
    }

    private fun assignBackendDisposable(
        personal: Boolean,
        it: Disposable,
    ) {
        if (personal) {
            personalBackendDisposable = it
        } else {
            familyBackendDisposable = it
        }
    }

    @JvmStatic
    fun reloadAlbums(albums: AlbumRepository, onFinish: (Boolean) -> Unit = {}) {
        if (!PhotoManager.isPrepared) return
        // The same identity rule as reloadBackend applies: only PhotoManager.albums is treated as
        // personal.
        val personal = albums === PhotoManager.albums
        when {
            personal && personalAlbumsDisposable?.isDisposed == false -> return
            !personal && familyAlbumsDisposable?.isDisposed?.not() == true -> return
            else -> {}
        }
        // onFinish receives true on completion and false on error. In both cases the handle is
        // cleared so a later call can sync again.
        albums.syncAlbums()
            .doOnSubscribe {
                assignAlbumsDisposable(personal, it)
            }
            .subscribeBy(
                onError = {
                    onFinish(false)
                    if (personal) {
                        personalAlbumsDisposable = null
                    } else {
                        familyAlbumsDisposable = null
                    }
                    App.getInstance()
                        .onOperationFailed(it, "Reload albums", handle = true)
                },
                onComplete = {
                    logInfo(TAG, "Albums list reloaded successfully")
                    if (personal) {
                        personalAlbumsDisposable = null
                        // Completion, not failure, marks the albums as reloaded. The value is
                        // persisted and exposed through personalUploadingFlow0.
                        isPersonalUploading = true
                    } else {
                        familyAlbumsDisposable = null
                        isFamilyUploading = true
                    }
                    onFinish(true)
                })

    }

    private fun assignAlbumsDisposable(
        personal: Boolean,
        it: Disposable,
    ) {
        if (personal) {
            personalAlbumsDisposable = it
        } else {
            familyAlbumsDisposable = it
        }
    }

    @JvmStatic
    fun reloadFamily() {
        if (!PhotoManager.isPrepared) return
        // The FamilyItem observer starts only if none exists or the last one has ended, so
        // repeated calls do not stack observers.
        if (familyItemDisposable?.isDisposed.let { it == null || it == true }) {
            logInfo(TAG, "start observing FamilyItem")
            // doFinally logs the stop whether the stream ends by error, by completion or by
            // dispose.
            PhotoManager.familyManager.observeFamily()
                .doFinally { logStopFamilyItem() }
                .subscribeBy(
                    onError = {
                        App.getInstance()
                            .onOperationFailed(
                                it,
                                "get FamilyItem", handle = true
                            )
                    },
                    onNext = { item ->
                        if (item.value == null) {
                            // A null value clears both stored ids, which makes loadFamilyState
                            // return Idle.
                            PreferencesStore.setProfileFamilyUserId(null)
                            PreferencesStore.setProfileFamilyOwnerId(null)
                            logInfo(TAG, "Family profile id set to null")
                        } else {
                            // The shared user id and owner id are stored. familyState below
                            // becomes FamilyCreated only if both ids are positive.
                            PreferencesStore.setProfileFamilyUserId(item.value!!.sharedUserId)
                            PreferencesStore.setProfileFamilyOwnerId(item.value!!.ownerId)
                            logInfo(TAG, "Family profile id set to ${item.value!!.sharedUserId}")
                        }
                        familyState.value = loadFamilyState()
                    }
                ).let { familyItemDisposable = it }
        }
        // The same guard applies to the family timeline summary stream, which feeds
        // timelineSummaryFlow0.
        if (familyTimelineDisposable?.isDisposed.let { it == null || it == true }) {
            logInfo(TAG, "start observing family's TimelineSummary")
            PhotoManager.familyTimeline.summary
                .doFinally { logStopFamilyTimelineSummary() }
                .subscribeBy(
                    onError = {
                        App.getInstance()
                            .onOperationFailed(
                                it,
                                "get family's timeline summary", handle = true
                            )
                    },
                    onNext = {
                        logInfo(TAG, "summary received = $it")
                        timelineSummaryState.value = it
                    }
                ).let { familyTimelineDisposable = it }
        }
        // These two one-shot requests run on every call with no guard. Here their results are only
        // logged or reported as failures.
        PhotoManager.familyManager.syncFamily().subscribeBy(
            onError = {
                App.getInstance()
                    .onOperationFailed(
                        it,
                        "Reloading of family", handle = true
                    )
            },
            onComplete = { logInfo(TAG, "Reloading of family succeeded") }
        )
        PhotoManager.familyTimeline.refreshSummary().subscribeBy(
            onError = {
                App.getInstance()
                    .onOperationFailed(
                        it,
                        "Reloading of family timeline summary", handle = true
                    )
            },
            onComplete = { logInfo(TAG, "Reloading of family's timeline summary succeeded") }
        )
    }

    private fun logStopFamilyItem() {
        logInfo(TAG, "stop observing FamilyItem")
    }

    private fun logStopFamilyTimelineSummary() {
        logInfo(TAG, "stop observing family's TimelineSummary")
    }

    private fun loadFamilyState(): FamilyEvent {
        // Missing ids count as 0. Example: family id 42 with no owner id gives Idle, while 42 and
        // 7 give FamilyCreated(42, 7).
        val familyId = PreferencesStore.getProfileFamilyUserId() ?: 0L
        val ownerId = PreferencesStore.getProfileFamilyOwnerId() ?: 0L
        return when {
            familyId > 0 && ownerId > 0 -> FamilyEvent.FamilyCreated(familyId, ownerId)
            else -> FamilyEvent.Idle
        }
    }

    @JvmStatic
    fun reloadLocal() {
        if (scanStatusDisposable == null) {
            scanStatusDisposable = PhotoManager.timeline.scanStatus.subscribe {
                onScanStatus(it)
            }
        }
        // A gallery scan starts only when none is running. Both outcomes clear the handle, so the
        // next call may scan again.
        if (localGalleryDisposable?.isDisposed.let { it == null || it == true }) {
            logInfo(TAG, "Reloading of local gallery started")
            localGalleryDisposable =
                PhotoManager.timeline.scanLocalGallery().subscribeBy(
                    onError = {
                        App.getInstance()
                            .onOperationFailed(
                                it,
                                "Reloading of local gallery", handle = true
                            )
                        localGalleryDisposable = null
                    },
                    onComplete = {
                        logInfo(TAG, "Reloading of local gallery finished")
                        localGalleryDisposable = null
                    }
                )
        }
    }

    private fun onScanStatus(scanStatus: ScanStatus) {
        // Only SUCCEEDED and NOT_STARTED change the subject. Every other state is ignored, and the
        // last value stays.
        when (scanStatus.localScanStatus) {
            ScanStatus.Status.SUCCEEDED -> scanStatusSubject.onNext(true)
            ScanStatus.Status.NOT_STARTED -> scanStatusSubject.onNext(false)
            else -> {}

        }
    }

    /**
     * The local file is returned only when a non-empty path is set and the file exists. Otherwise
     * the result is null, and loadThumbnail falls back to URLs.
     */
    fun getPhotoFile(item: PhotoItem?): File? {
        if (item == null) return null
        val localPath = item.localPath
        val localFile = if (localPath.isNullOrEmpty()) null else File(localPath)
        return if (localFile?.exists() == true) localFile else null
    }

    /**
     * A local file wins over any URL. With no local file, useMiddle alone picks thumbMiddleUrl,
     * and useMiddle with useSmallFallback picks thumbSmallUrl. previewUrl is used when useMiddle
     * is false or the chosen URL is empty. With no URL at all, the method logs and returns null.
     * Example: useMiddle true, useSmallFallback true, an empty small URL and a set preview URL
     * give previewUrl.
     */
    fun loadThumbnail(
        view: View,
        item: PhotoItem?,
        useMiddle: Boolean = true,
        useSmallFallback: Boolean = false,
    ): RequestBuilder<Drawable>? {
        if (item == null) return null
        val localFile = getPhotoFile(item)
        var url: String? = null
        if (localFile == null) {
            if (useMiddle && !useSmallFallback) {
                url = item.thumbMiddleUrl.let { if (it.isNullOrEmpty()) null else it }
            }
            if (url == null && useMiddle && useSmallFallback) {
                url = item.thumbSmallUrl.let { if (it.isNullOrEmpty()) null else it }
            }
            if (url == null) {
                url = item.previewUrl.let { if (it.isNullOrEmpty()) null else it }
                    ?: run {
                        logError(
                            TAG,
                            "Thumbnail is not available yet for photoItem ${item.description} " +
                                "id: ${item.id} backendId: ${item.backendId}"
                        )
                        null
                    }
            }
        }
        return when {
            localFile != null -> {
                // Local files load through Glide directly, while remote URLs go through
                // GlideHelper's request manager.
                Glide.with(view).load(localFile)
            }
            url.isNullOrEmpty().not() -> {
                GlideHelper.getRequestManager(view).load(url!!)
            }
            else -> null
        }
    }

    /**
     * The subscription is returned so the caller can cancel the forced upload. Errors are reported
     * through onOperationFailed, not thrown.
     */
    fun forceUpload(items: List<PhotoItem>): Disposable =
        PhotoManager.uploadManager.forceUpload(items).subscribeBy(
            onError = {
                App.getInstance()
                    .onOperationFailed(it, "Force uploading", handle = true)
            },
            onComplete = { logInfo(TAG, "Force uploading success") })


    fun shareAlbum(
        activity: Activity?,
        albumItem: AlbumItem,
    ): Intent? {
        // Only an AppCompatActivity is accepted. Anything else, including null, returns before an
        // intent is built.
        if (activity !is AppCompatActivity) return null
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, albumItem.description)
        try {
            // The link goes both into EXTRA_TEXT and into the URI list given to FilesHelper. The
            // intent it returns, when non-null, is started right away.
            Uri.parse(albumItem.sharedLink)?.let { linkUri ->
                shareIntent.putExtra(Intent.EXTRA_TEXT, linkUri.toString())
                FilesHelper.createShareIntent(
                    appContext,
                    shareIntent,
                    arrayListOf(linkUri),
                    FilesHelper.ShareTypes.ExtraText,
                )
            }
                ?.let {
                    activity.startActivity(it)
                }
        } catch (ex: ActivityNotFoundException) {
            // When no app can take the share intent, the user gets a toast and nothing else
            // happens.
            showToast("No apps found to share")
        }
        return null
    }

    fun sendInvite(
        activity: AppCompatActivity?,
        link: String?,
        subject: String?,
        onFail: () -> Unit = {},
    ) {
        // A null link means there is nothing to share, so the method returns without calling
        // onFail.
        if (link == null) return
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        if (subject != null)
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        try {
            val si = Uri.parse(link)?.let { linkUri ->
                shareIntent.putExtra(Intent.EXTRA_TEXT, linkUri.toString())
                FilesHelper.createShareIntent(
                    appContext,
                    shareIntent,
                    arrayListOf(linkUri),
                    FilesHelper.ShareTypes.ExtraText,
                )
            }
            // The intent starts only while the activity is at least RESUMED. A null activity or an
            // earlier state drops it silently, and onFail is not called.
            val resumed = activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: false
            if (resumed && si != null) {
                activity?.startActivityForResult(si, 123)
            }
        } catch (ex: ActivityNotFoundException) {
            showToast("No apps found to share")
            // onFail runs only when no app can handle the intent.
            onFail()
        }
    }


    /**
     * A FamilyDeleted event clears both family flags and their stored values before the reload.
     * Every other event just triggers reloadFamily.
     */
    fun onWebSocketEvent(event: FamilyWebSocketEvent) {
        if (event is FamilyWebSocketEvent.FamilyDeleted) {
            isFamilyUploading = false
            isFamilySyncing = false
        }
        reloadFamily()
    }

    fun handleAlbumWebSocketEvent(event: PhotoRemovedEvent): Job {
        // The job runs on GlobalScope, so it is not tied to any screen. The caller can cancel it
        // through the returned Job.
        return GlobalScope.launch {
            delay(500L)
            // The group string picks the repository: "family" means the family albums, and any
            // other value means the personal albums.
            reloadAlbums(
                if (event.group == "family")
                    PhotoManager.familyAlbums else PhotoManager.albums
            )
            // The event is emitted on the registered scope once reloadAlbums has returned. With no
            // scope set, it is never emitted.
            getCoroutineScope()?.launch {
                webSocketEvents.emit(event)
            }
        }
    }

    /**
     * The method resets both syncing flags and their stored values, then disposes every running
     * job. The fields keep their disposed handles, which the isDisposed checks treat as free, so
     * each reload can start again.
     */
    fun clearDisposables() {
        isPersonalSyncing = false
        isFamilySyncing = false
        personalBackendDisposable?.dispose()
        personalAlbumsDisposable?.dispose()

        familyBackendDisposable?.dispose()
        familyAlbumsDisposable?.dispose()

        localGalleryDisposable?.dispose()

        familyItemDisposable?.dispose()
        familyTimelineDisposable?.dispose()
    }

    /**
     * A header item is added before the first photo and between any two photos whose formatted
     * timeline headers differ; nothing is added after the last photo. Example: for items A, B and
     * C, where only B and C format to different headers, the result is header(A), A, B, header(C),
     * C.
     */
    fun insertSeparators(pagingData: PagingData<PhotoItem>): PagingData<PhotoItem> =
        pagingData.insertSeparators { before: PhotoItem?, after: PhotoItem? ->
            when {
                before == null -> {
                    if (after != null) createPhotoCopy(after)
                    else null
                }
                after != null -> {
                    if (TimelineDateFormatter.formatTimelineHeader(before.createdAt) !=
                        TimelineDateFormatter.formatTimelineHeader(after.createdAt)
                    ) {
                        createPhotoCopy(after)
                    } else null
                }
                else -> null
            }
        }

    // Separator item that only carries the creation time of the item following it
    private fun createPhotoCopy(item: PhotoItem): PhotoItem {
        return PhotoItem(
            0L, null, null, item.createdAt, 0L, null, PhotoItem.MediaType.PHOTO, 0, 0,
            null, null, null, 0L, null, null, PhotoItem.UploadStatus.DONE
        )
    }

    /**
     * The range runs from the first millisecond of the item's month, in the default time zone, up
     * to its createdAt. Example: an item created on the 15th at 10:30 spans from the 1st at
     * 00:00:00.000 to that instant.
     */
    val PhotoItem.monthRange: LongRange
        get() {
            val firstDay = Calendar.getInstance().apply {
                timeInMillis = this@monthRange.createdAt
                set(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            return firstDay..this.createdAt
        }

    /**
     * The link is built from the configured web URL and this family's inviteHash, and the hash is
     * not encoded.
     */
    fun FamilyItem.getInviteLink(): String =
        "${BackendConfig.getWebUrl()}/invite?fchash=${inviteHash}"
}
