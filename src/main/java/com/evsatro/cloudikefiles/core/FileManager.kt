/*
 * Keeps the settings of one signed-in session and builds OkHttp and Retrofit builders from them,
 * while the companion object creates and holds the shared workers (browser, operations, uploader,
 * downloader, offline storage, cache) and the Realm configuration. initialize() must run first,
 * because the constructor reads appContext to start listening for network state. prepare() then
 * stores the session values once, sets the prepared flag that both builder methods check, and
 * starts the uploader, downloader and offline sync. logout() clears the flag and stops those
 * workers together, and only after all of them complete does it wipe the Realm tables, the cache
 * files and the pinning and TLS settings.
 */
package com.evsatro.cloudikefiles.core

import android.content.Context
import com.evsatro.cloudikefiles.cache.NetworkStateReceiver
import com.evsatro.cloudikefiles.core.cache.CacheManager
import com.evsatro.cloudikefiles.core.download.FileDownloader
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.core.offline.OfflineStorageManager
import com.evsatro.cloudikefiles.core.operation.FileOperations
import com.evsatro.cloudikefiles.core.realm.FilesRealmMigration
import com.evsatro.cloudikefiles.core.realm.FilesRealmModule
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikefiles.rest.HttpHeader
import com.evsatro.cloudikefiles.ws.FsWsEventHandler
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import io.reactivex.subjects.BehaviorSubject
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.IOException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class FileManager {

    private lateinit var baseUrl: String
    private lateinit var userAgent: String
    private lateinit var profileId: String
    /**
     * Readable by any caller but assigned only inside prepare().
     */
    lateinit var token: String
        private set
    lateinit var deviceId: String
        private set

    /**
     * These entries become certificate pins in buildHeaders(), not request headers; the field is
     * volatile because prepare() and clearSessionState() write it while builders may read it.
     */
    @Volatile
    private var headers: List<HttpHeader>? = null

    @Volatile
    private var sslSocketFactory: SSLSocketFactory? = null

    @Volatile
    private var trustManager: X509TrustManager? = null
    /**
     * Set to true in prepare() and to false in logout(); while it is true, prepare() does nothing.
     */
    private var prepared = false
    val isPrepared: Boolean
        get() = prepared

    /**
     * A BehaviorSubject replays the latest network state to each new subscriber.
     */
    private var networkCondition = BehaviorSubject.create<NetworkStateReceiver.NetworkState>()

    val networkStateSubject: BehaviorSubject<NetworkStateReceiver.NetworkState> get() = networkCondition
    private var networkStateDisposable: Disposable

    /**
     * One base client is created on first use, and every builder is derived from it with
     * newBuilder(), so all clients share its connection pool and dispatcher.
     */
    private val okHttpClientLazy: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    init {
        // This runs during construction, so appContext must already be assigned, which
        // initialize() does before it creates the instance.
        networkStateDisposable = Observable.create(NetworkStateReceiver(appContext))
            .subscribe { networkState -> emitNetworkState(networkState) }
    }

    fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        check(prepared) { "FileManager not prepared to work" }
        // With a non-empty user agent, the builder gets an interceptor that sets User-Agent on
        // every request; otherwise it is a plain copy of the shared client.
        val clientBuilder = if (userAgent.isNullOrEmpty()) getOkHttpClient().newBuilder() else createHttpClientWithUserAgent(userAgent)

        val headers = buildHeaders()?.build()
        if (headers != null) clientBuilder.certificatePinner(headers)

        // Copying the volatile fields into locals makes the null checks and the call see the same
        // values even if logout clears them in between.
        val sslSocketFactory = sslSocketFactory
        val trustManager = trustManager
        // TLS settings apply only when both are present; one without the other is ignored.
        if (sslSocketFactory != null && trustManager != null) clientBuilder.sslSocketFactory(sslSocketFactory, trustManager)

        return clientBuilder
    }

    fun createRetrofitBuilder(): Retrofit.Builder {
        check(prepared) { "FileManager not prepared to work" }
        // Only the base URL, the Gson converter and the RxJava2 call adapter are set here; no
        // OkHttp client is attached.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    private fun getOkHttpClient(): OkHttpClient {
        return okHttpClientLazy.value
    }

    fun prepare(
        baseUrl: String,
        token: String,
        profileId: String,
        userAgent: String,
        deviceId: String,
        headers: List<HttpHeader>? = null,
        sslSocketFactory: SSLSocketFactory? = null,
        trustManager: X509TrustManager? = null,
    ) {
        // A second call while prepared ignores all new arguments, so a new session needs logout()
        // first.
        if (prepared) return

        Logger.getDefaultLogger().info(TAG, "Preparing to work\n baseUrl: '$baseUrl'\n userAgent: '$userAgent'\n profileId: '$profileId'\n deviceId: '$deviceId'")

        this.baseUrl = baseUrl
        this.userAgent = userAgent
        this.profileId = profileId
        this.token = token
        this.deviceId = deviceId
        this.headers = headers
        this.sslSocketFactory = sslSocketFactory
        this.trustManager = trustManager

        // The flag is set before the workers start, so builder calls made from the start calls
        // below pass the check.
        prepared = true

        Logger.getDefaultLogger().info(TAG, "Prepared to work")

        browser.ensureRootExists()
        uploader.start()
        downloader.start()
        offlineManager.startSyncStorage()
    }

    fun logout(): Completable {
        Logger.getDefaultLogger().info(TAG, "Logging out")
        // The network subscription is created only in the constructor, so after this no new states
        // reach networkStateSubject from this instance.
        networkStateDisposable.dispose()
        // This and the line above run at call time, even if the returned Completable is never
        // subscribed.
        prepared = false
        // mergeArray subscribes to all three stops at once; the cleanup steps below run in order
        // only after every stop completes, and none of them runs if any stop fails.
        return Completable.mergeArray(
            uploader.stop(),
            downloader.stop(),
            offlineManager.stopSync()
        ).doOnComplete { clearRealm() }
            .doOnComplete { deleteCacheAndOfflineFiles() }
            .doOnComplete { clearSessionState() }
            .doOnComplete { logLogout() }
    }

    // Every read hands out a separate Realm instance that the caller must close. The first
    // read also builds realmConfig, which opens the database file.
    val realm: Realm
        /**
         * Synchronized on this instance, so the lazy realmConfig build and getInstance are not
         * entered by two threads through this getter at the same time.
         */
        @Synchronized get() = Realm.getInstance(realmConfig)!!

    private fun createHttpClientWithUserAgent(userAgent: String): OkHttpClient.Builder {
        return getOkHttpClient().newBuilder()
            .addInterceptor { chain -> addUserAgentHeader(userAgent, chain) }
    }

    // Returns null when no entries were passed to prepare()
    private fun buildHeaders(): CertificatePinner.Builder? {
        check(prepared) { "PhotoManager not prepared to work" }
        val builder = headers?.run {
            CertificatePinner.Builder()
                .apply {
                    for (header in this@run) {
                        // Each entry gives a host pattern as its name and the pins as its values,
                        // spread into the vararg.
                        add(header.name, *header.values.toTypedArray())
                    }
                }
        }
        return builder
    }

    fun deleteCacheAndOfflineFiles() {
        Logger.getDefaultLogger().debug(TAG, "Deleting cache and offline files")
        // Removes both the regular cache and the offline copies held by the cache manager.
        cacheManager.run {
            clearCache()
            clearOfflineCache()
        }
        Logger.getDefaultLogger().debug(TAG, "Cache and offline files deleted")
    }

    private fun clearRealm() {
        Logger.getDefaultLogger().debug(TAG, "Clearing realm db")
        // use() closes the instance afterwards, and one transaction makes the four deletions
        // succeed or fail together.
        realm.use { realm -> realm.executeTransaction { r: Realm -> deleteRealmModels(r) } }
        Logger.getDefaultLogger().debug(TAG, "Realm db cleared")
    }

    private fun deleteRealmModels(realm: Realm) {
        realm.delete(FileOfflineModel::class.java)
        realm.delete(FileDownloadModel::class.java)
        realm.delete(FileUploadModel::class.java)
        realm.delete(FileEntity::class.java)
    }

    private fun clearSessionState() {
        // Only pinning and TLS are reset; baseUrl, token and the other lateinit values keep their
        // values until the next prepare().
        headers = null
        sslSocketFactory = null
        trustManager = null
    }

    private fun logLogout() {
        Logger.getDefaultLogger().info(TAG, "Logged out")
    }

    private fun emitNetworkState(networkState: NetworkStateReceiver.NetworkState) {
        networkStateSubject.onNext(networkState)
    }

    companion object {
        private const val TAG = "FileMgr"

        @JvmStatic
        lateinit var instance: FileManager
            private set
        lateinit var browser: FileTreeBrowser
            private set
        lateinit var operations: FileOperations
            private set
        lateinit var uploader: FileUploader
            private set
        lateinit var downloader: FileDownloader
            private set
        /**
         * Unlike the properties above, these three have public setters.
         */
        lateinit var offlineManager: OfflineStorageManager
        lateinit var cacheManager: CacheManager
        lateinit var wsEventHandler: FsWsEventHandler
        var isInitialised = false
            private set

        @Volatile
        lateinit var appContext: Context
            private set

        @JvmStatic
        fun initialize(context: Context) {
            // appContext is assigned before the FileManager constructor runs, because that
            // constructor reads it.
            appContext = context
            cacheManager = CacheManager()
            instance = FileManager()
            browser = FileTreeBrowser()
            operations = FileOperations()
            uploader = FileUploader()
            downloader = FileDownloader()
            offlineManager = OfflineStorageManager()
            // Stores the FsWsEventHandler object itself, not a new instance.
            wsEventHandler = FsWsEventHandler
            isInitialised = true
        }

        // The migration is only attached when a database with an older schema already exists
        private val realmConfig: RealmConfiguration by lazy {
            // Opens the file without a schema only to read its stored version, and closes it
            // before the typed configuration is built.
            val rc = DynamicRealm.getInstance(RealmConfiguration.Builder().name("evsatro_files.realm").build())
            val oldVer = rc.version
            rc.close()
            Logger.getDefaultLogger().info(TAG, "Database old schema version $oldVer; new version 7")
            val realmConfig = RealmConfiguration.Builder()
                .name("evsatro_files.realm")
                .schemaVersion(7L)
                .modules(FilesRealmModule())
                .allowWritesOnUiThread(true)
                .allowQueriesOnUiThread(true)
            // For example, a stored version of 5 gets FilesRealmMigration to reach version 7,
            // while a version of 0 or below lets Realm delete the file when the schema differs.
            if (oldVer <= 0L) {
                realmConfig.deleteRealmIfMigrationNeeded().build()
            } else {
                realmConfig.migration(FilesRealmMigration()).build()
            }
        }

        @Throws(IOException::class)
        fun deleteOldCacheFiles() {
            // Logs an error instead of throwing when initialize() has not been called yet.
            if (isInitialised) {
                cacheManager.startOldFilesCleanup()
            } else {
                Logger.getDefaultLogger().error(TAG, "deleteOldCacheFiles(): FileManager is not initialised")
            }
        }

        @Throws(IOException::class)
        private fun addUserAgentHeader(userAgent: String, chain: Interceptor.Chain): Response {
            val source = chain.request()
            // header() replaces any existing User-Agent value, and the method and body are copied
            // unchanged.
            return chain.proceed(
                source.newBuilder()
                    .header("User-Agent", userAgent)
                    .method(source.method(), source.body())
                    .build()
            )
        }
    }
}
