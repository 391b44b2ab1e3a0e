/*
 * Acts as the process-wide hub for the personal and family photo spaces. It owns each space's Room
 * database, preferences, timeline, albums, trash and search, plus the shared upload, user and scan
 * objects. initialize() builds all of these once and subscribes to family updates so the current
 * family id stays in memory. prepare() stores the server URL, token, profile id and optional TLS
 * settings, sets isPrepared, schedules background scans and re-emits the upload config. The HTTP
 * and Retrofit builders need prepare() to have run first. logout() stops both spaces, waits for
 * the uploader to stop, then clears caches, flags and credentials so prepare() can accept a new
 * session.
 */
package com.evsatro.cloudikephotos.core

import android.content.Context
import android.os.Build
import androidx.room.Room
import com.evsatro.cloudikephotos.cleaner.CleanerDataHolder
import com.evsatro.cloudikephotos.core.prefs.Preferences
import com.evsatro.cloudikephotos.core.albums.AlbumRepository
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.migrations.migration35to36.migration as migration35To36
import com.evsatro.cloudikephotos.core.data.migrations.migration36to37.migration as migration36To37
import com.evsatro.cloudikephotos.core.data.migrations.migration37to38.migration as migration37To38
import com.evsatro.cloudikephotos.core.data.migrations.migration38to39.migration as migration38To39
import com.evsatro.cloudikephotos.core.data.migrations.migration39to40.migration as migration39To40
import com.evsatro.cloudikephotos.core.data.migrations.migration40to41.migration as migration40To41
import com.evsatro.cloudikephotos.core.data.migrations.migration41to42.migration as migration41To42
import com.evsatro.cloudikephotos.core.data.deleted.DeletedPhotoMigrations
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.events.WsEventHandler
import com.evsatro.cloudikephotos.core.family.FamilyNotFoundException
import com.evsatro.cloudikephotos.core.family.FamilyRepository
import com.evsatro.cloudikephotos.core.search.Search
import com.evsatro.cloudikephotos.core.timeline.ScanController
import com.evsatro.cloudikephotos.core.timeline.ScanStatus
import com.evsatro.cloudikephotos.core.timeline.Timeline
import com.evsatro.cloudikephotos.core.timeline.TrashTimeline
import com.evsatro.cloudikephotos.core.timeline.scanbackend.BackendScanController
import com.evsatro.cloudikephotos.core.upload.UploadManager
import com.evsatro.cloudikephotos.core.upload.controller.UploadController
import com.evsatro.cloudikephotos.core.user.UserManager
import com.evsatro.cloudikephotos.media.HttpHeader
import com.evsatro.cloudikephotos.media.RoamingInterceptor
import com.evsatro.cloudikephotos.util.Optional
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

object PhotoManager {

    /**
     * Holds true from the start of logout() until clearState() finishes, and false otherwise; as a
     * BehaviorSubject it hands new subscribers the current value, which starts as false.
     */
    val loggingOut: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    enum class CompetitionMode {
        STANDALONE, INTEGRATION,
    }

    lateinit var competitionMode: CompetitionMode
        private set

    lateinit var competitorPackageName: String
        private set

    /**
     * Copied from initialize(); when false, scheduleBackgroundScans() only logs and cancelScans()
     * does nothing.
     */
    private var backgroundScansEnabled = false

    lateinit var baseUrl: String

    private lateinit var userAgent: String

    /**
     * Returned by getUserOrFamilyId(false); set in prepare() and blanked in clearState().
     */
    private lateinit var userProfileId: String

    lateinit var token: String
        private set

    /**
     * Written only by updateFamilyId() from the family subscription and read by getPrefs() and
     * getUserOrFamilyId(); null or blank means no family, so family lookups throw.
     */
    @Volatile
    private var familyId: String? = null

    /**
     * True from the end of prepare() until clearState() resets it; the client builders check it
     * and throw IllegalStateException when it is false.
     */
    @Volatile
    var isPrepared: Boolean = false
        private set

    /**
     * Optional session settings from prepare(); when null, no certificate pinning or custom SSL is
     * applied to built clients.
     */
    @Volatile
    private var httpHeaders: List<HttpHeader>? = null
    @Volatile
    private var sslSocketFactory: SSLSocketFactory? = null
    @Volatile
    private var trustManager: X509TrustManager? = null

    @Volatile
    lateinit var context: Context
        private set

    /**
     * Set only at the end of initialize() and never reset here, so initialize() runs once per
     * process, even across logouts.
     */
    @JvmStatic
    var isInitialized = false
        private set


    // region Storage
    @Volatile
    private lateinit var personalDb: PhotoDatabase
    @Volatile
    private lateinit var familyDb: PhotoDatabase

    /**
     * Has no guard, so calling it before initialize() hits an unset lateinit and throws
     * UninitializedPropertyAccessException.
     */
    fun getDatabase(isFamily: Boolean): PhotoDatabase {
        return if (isFamily) familyDb else personalDb
    }

    private lateinit var personalPrefs: Preferences
    private lateinit var familyPrefs: Preferences
    fun getPrefs(isFamily: Boolean): Preferences {
        return if (isFamily) {
            // Family prefs need a known family id, but personal prefs are always returned.
            if (familyId.isNullOrBlank()) throw IllegalStateException("Family Id not set")
            familyPrefs
        } else {
            personalPrefs
        }
    }
    // endregion

    // region Timeline and Albums
    @JvmStatic
    lateinit var timeline: Timeline
        private set
    @JvmStatic
    lateinit var familyTimeline: Timeline
        private set

    @JvmStatic
    lateinit var albums: AlbumRepository
        private set

    @JvmStatic
    lateinit var familyAlbums: AlbumRepository
        private set

    @JvmStatic
    lateinit var timelineTrash: TrashTimeline
        private set

    @JvmStatic
    lateinit var familyTimelineTrash: TrashTimeline
        private set

    @JvmStatic
    lateinit var search: Search

    @JvmStatic
    lateinit var familySearch: Search
    // endregion

    @JvmStatic
    lateinit var familyManager: FamilyRepository

    /**
     * Holds the subscription that feeds updateFamilyId() from familyManager.observeFamily().
     */
    private lateinit var loginSubscription: Disposable

    internal lateinit var scanController: ScanController

    lateinit var uploadController: UploadController

    @JvmStatic
    lateinit var uploadManager: UploadManager
        private set

    @JvmStatic
    lateinit var userManager: UserManager
        private set

    @JvmStatic
    lateinit var wsEventHandler: WsEventHandler
        private set

    @JvmStatic
    lateinit var extensions: CleanerDataHolder

    // Certificate pins for the configured hosts, or null when none are set
    private fun createCertificatePinnerBuilder(): CertificatePinner.Builder? {
        check(isPrepared) { "PhotoManager not prepared to work" }
        if (httpHeaders == null) {
            return null
        }
        val builder = CertificatePinner.Builder()
        // Each header adds its host pattern with all of its pins; for example, a header with two
        // pins adds both for that one pattern.
        httpHeaders?.forEach { header ->
            builder.add(header.pattern, *header.pins.toTypedArray())
        }
        return builder
    }

    fun createHttpClientBuilder(): OkHttpClient.Builder {
        check(isPrepared) { "PhotoManager not prepared to work" }
        // An empty user agent gives a plain builder with no header-rewriting interceptor.
        val builder = if (userAgent.isEmpty()) {
            OkHttpClient.Builder()
        } else {
            createUserAgentClientBuilder(userAgent)
        }
        // A pinner is attached only when prepare() received headers.
        createCertificatePinnerBuilder()?.build()?.let { builder.certificatePinner(it) }
        val socketFactory = sslSocketFactory
        val manager = trustManager
        // A custom SSL setup is applied only when both the socket factory and the trust manager
        // are set; if just one is set, it is ignored.
        if (socketFactory != null && manager != null) {
            builder.sslSocketFactory(socketFactory, manager)
        }
        // OkHttp runs application interceptors in the order they are added, so this one sees the
        // request after the User-Agent interceptor has rewritten it.
        builder.addInterceptor(RoamingInterceptor())
        return builder
    }

    /**
     * Adds only the base URL, Gson conversion and RxJava2 call adapters; callers must attach their
     * own client.
     */
    fun createRetrofitBuilder(): Retrofit.Builder {
        check(isPrepared) { "PhotoManager not prepared to work" }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    // Sets the User-Agent header on every request
    private fun createUserAgentClientBuilder(userAgent: String): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val request = chain.request()
                // Rebuilds the request with the same method and body; header() replaces any
                // User-Agent the caller had already set.
                chain.proceed(
                    request.newBuilder()
                        .header("User-Agent", userAgent)
                        .method(request.method(), request.body())
                        .build()
                )
            })
    }

    @JvmStatic
    fun initialize(
        context: Context,
        competitionMode: CompetitionMode,
        competitorPackageName: String,
        backgroundScansEnabled: Boolean
    ) {
        // A repeated call changes nothing, so new arguments passed here are dropped.
        if (isInitialized) {
            Logger.getDefaultLogger().warn(TAG, "PhotoManager already initialized, skipping second initialization.")
            return
        }
        this.context = context
        this.competitionMode = competitionMode
        this.competitorPackageName = competitorPackageName
        Logger.getDefaultLogger().info(TAG, "Competition mode: $competitionMode")
        Logger.getDefaultLogger().info(TAG, "Competitor package: '${competitorPackageName}'")
        this.backgroundScansEnabled = backgroundScansEnabled
        // region Room
        val migrations = arrayOf(
            DeletedPhotoMigrations.getMigration(),
            migration35To36,
            migration36To37,
            migration37To38,
            migration38To39,
            migration39To40,
            migration40To41,
            migration41To42,
        )
        // Both spaces use the same PhotoDatabase schema but keep it in separate files.
        personalDb = Room.databaseBuilder(context, PhotoDatabase::class.java, "evsatro_personal_photos.db")
            .addMigrations(*migrations)
            .fallbackToDestructiveMigrationOnDowngrade()
            .build()
        familyDb = Room.databaseBuilder(context, PhotoDatabase::class.java, "evsatro_family_photos.db")
            .addMigrations(*migrations)
            .fallbackToDestructiveMigrationOnDowngrade()
            .build()
        // endregion

        personalPrefs = Preferences(context, family = false)
        familyPrefs = Preferences(context, family = true)


        // Each space's scan controller is shared by that space's timeline and trash timeline.
        val personalScanController = BackendScanController(false)
        val familyScanController = BackendScanController(true)

        timeline = Timeline(false, personalScanController)
        familyTimeline = Timeline(true, familyScanController)

        albums = AlbumRepository(false)
        familyAlbums = AlbumRepository(true)

        timelineTrash = TrashTimeline(false, personalScanController)
        familyTimelineTrash = TrashTimeline(true, familyScanController)

        search = Search(isFamily = false)
        familySearch = Search(isFamily = true)

        familyManager = FamilyRepository()
        // Every family emission overwrites familyId, and an empty Optional clears it to null.
        loginSubscription = familyManager.observeFamily().subscribe(this@PhotoManager::updateFamilyId)

        uploadManager = UploadManager()
        userManager = UserManager()

        scanController = ScanController(context)
        uploadController = UploadController(context)

        extensions = CleanerDataHolder()

        wsEventHandler = WsEventHandler

        // Set last, so if any step above throws, the flag stays false and a later call runs the
        // whole setup again.
        isInitialized = true
    }

    private fun updateFamilyId(family: Optional<FamilyItem>) {
        // An absent family or a null sharedUserId leaves familyId null.
        this.familyId = family.value?.sharedUserId?.toString()
    }


    @JvmStatic
    fun prepare(
        baseUrl: String,
        token: String,
        profileId: String,
        userAgent: String,
        httpHeaders: List<HttpHeader>? = null,
        sslSocketFactory: SSLSocketFactory? = null, trustManager: X509TrustManager? = null
    ) {
        // While a session is prepared, later calls are ignored with their arguments; only logout's
        // clearState() lets a new session in.
        if (isPrepared) {
            return
        }
        Logger.getDefaultLogger().info(TAG, "Preparing to work")
        Logger.getDefaultLogger().verbose(TAG, "baseUrl: $baseUrl")
        Logger.getDefaultLogger().verbose(TAG, "userAgent: $userAgent")
        Logger.getDefaultLogger().verbose(TAG, "userProfileId: $profileId")

        this.baseUrl = baseUrl
        this.userAgent = userAgent
        this.userProfileId = profileId
        this.token = token
        this.httpHeaders = httpHeaders
        this.sslSocketFactory = sslSocketFactory
        this.trustManager = trustManager


        // Set before scheduling and the config emission, so any code they reach that checks
        // isPrepared passes.
        isPrepared = true

        Logger.getDefaultLogger().info(TAG, "Prepared to work")

        scheduleBackgroundScans()

        // Pushes the current upload config back into configSubject, so its subscribers receive it
        // again for the new session.
        uploadManager.configSubject.onNext(uploadManager.config)
    }

    private fun scheduleBackgroundScans() {
        if (backgroundScansEnabled) {
            val lastVersion = personalPrefs.backgroundScanVersion
            Logger.getDefaultLogger().info(TAG, "Last background scans version: $lastVersion; current scans version: $SCANS_VERSION")
            // For example, a stored version of 1 is below SCANS_VERSION 2, so scans are
            // rescheduled. A stored 2 reschedules only when the timeline reports no scan
            // scheduled.
            val shouldReschedule = if (lastVersion < SCANS_VERSION) {
                Logger.getDefaultLogger().info(TAG, "Background scans scheduling renewal is required")
                true
            } else {
                if (!timeline.isScanScheduled()) {
                    Logger.getDefaultLogger().info(TAG, "Background scans finished - rescheduling is required")
                    true
                } else {
                    false
                }
            }
            if (shouldReschedule) {
                // Existing scans are cancelled before the new one is set up, so the two do not run
                // side by side.
                cancelScans()
                // On API 24 and above a scan is triggered, while older devices get a periodic scan
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    timeline.triggerScan()
                } else {
                    timeline.schedulePeriodicScan()
                }
                // Stored only after rescheduling, so the next prepare() skips the renewal unless
                // the scan is no longer scheduled.
                personalPrefs.backgroundScanVersion = SCANS_VERSION
            } else {
                Logger.getDefaultLogger().info(TAG, "Background scans scheduling is up-to-date")
            }
        } else {
            Logger.getDefaultLogger().info(TAG, "Background scans disabled during initialization")
        }
    }

    /**
     * Does nothing below API 24 and ignores backgroundScansEnabled.
     */
    fun rescheduleScans() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            timeline.triggerScan()
        }
    }

    private fun cancelScans() {
        if (backgroundScansEnabled) {
            timeline.cancelScan()
        }
    }

    fun getUserOrFamilyId(family: Boolean): String {
        return if (family) {
            familyId?.let {
                // This return exits getUserOrFamilyId itself, not just the let block, so a
                // non-blank id skips the throw; a blank id such as " " falls through to it.
                if (it.isNotBlank()) return it
            }
            throw FamilyNotFoundException("Family Id not set")
        } else {
            userProfileId
        }
    }

    @JvmStatic
    fun logout(): Completable {
        Logger.getDefaultLogger().info(TAG, "Logging out")

        // Emitted first, so observers see the logout before anything is torn down.
        loggingOut.onNext(true)

        // Every step down to the return runs as soon as logout() is called, even if the
        // Completable is never subscribed. Only the uploader stop and clearState() wait for a
        // subscription.
        scanController.deactivate()
        cancelScans()

        timeline.stopScanning()
        timeline.stateHolder.clearAllInstances()
        timelineTrash.release()
        timelineTrash.cbInProgress.stop()

        familyTimeline.stopScanning()
        familyTimeline.stateHolder.clearAllInstances()
        familyTimelineTrash.release()
        familyTimelineTrash.cbInProgress.stop()

        albums.disposeAlbumRequests()
        albums.cancelSync()
        albums.getAlbumsStore().cancelAllOperations()

        familyAlbums.disposeAlbumRequests()
        familyAlbums.cancelSync()
        familyAlbums.getAlbumsStore().cancelAllOperations()

        search.cancelSearch()
        familySearch.cancelSearch()

        // Only the family store is disposed here; the family data itself is cleared later in
        // clearState().
        familyManager.familyStore.dispose()

        // State is cleared 500 ms after the uploader has stopped
        return uploadManager.stopUploader()
            .andThen(Completable.timer(500L, TimeUnit.MILLISECONDS))
            .doOnComplete { clearState() }
            .doOnComplete { logLogout() }
            .subscribeOn(Schedulers.io())
    }

    private fun clearState() {
        timeline.clearTimeline()
        familyTimeline.clearTimeline()

        albums.clearAlbums()
        familyAlbums.clearAlbums()

        search.clearCache()
        familySearch.clearCache()

        familyManager.clearFamily()

        // Resets the upload status subjects to their starting values, so subscribers see a fresh
        // state before the next session.
        uploadController.scanStatus.onNext(ScanStatus.createInitial())
        uploadController.backendReady.onNext(false)
        uploadController.localGalleryFirstChunkRead.onNext(false)
        uploadController.lowCloudStorage.onNext(false)
        uploadController.tokenExpired.onNext(false)

        // Both spaces' prefs are cleared here. The background scan version read by
        // scheduleBackgroundScans() on the next prepare() is left in place.
        personalPrefs.clearKeepingScanVersion()
        familyPrefs.clearKeepingScanVersion()

        // The lateinit strings are blanked rather than left unset, so reads after logout return ""
        // instead of throwing.
        baseUrl = ""
        userAgent = ""
        userProfileId = ""
        token = ""
        httpHeaders = null
        sslSocketFactory = null
        trustManager = null
        // Clearing this lets the next prepare() call proceed and makes the client builders throw
        // until it does.
        isPrepared = false

        // Signals that logout is complete; this runs only if the uploader stop and the timer both
        // complete.
        loggingOut.onNext(false)
    }

    private fun logLogout() {
        Logger.getDefaultLogger().info(TAG, "Logged out")
    }



    /**
     * Compared with the stored backgroundScanVersion; raising it forces one reschedule on the next
     * prepare() for each install.
     */
    private const val SCANS_VERSION = 2
    private const val TAG = "PhMgr"
}
