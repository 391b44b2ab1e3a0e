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
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.IOException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class FileManager {

    private lateinit var baseUrl: String
    private lateinit var userAgent: String
    private lateinit var profileId: String
    lateinit var token: String
        private set
    lateinit var deviceId: String
        private set

    @Volatile
    private var headers: List<HttpHeader>? = null

    @Volatile
    private var sslSocketFactory: SSLSocketFactory? = null

    @Volatile
    private var trustManager: X509TrustManager? = null
    private var prepared = false
    val isPrepared: Boolean
        get() = prepared

    private var networkCondition = io.reactivex.subjects.a.a<NetworkStateReceiver.NetworkState>()

    fun getNetworkCondition(): io.reactivex.subjects.a<NetworkStateReceiver.NetworkState> { return networkCondition }
    private var networkStateDisposable: Disposable

    /**
     * Every builder is derived from this one client through newBuilder(), so they share its
     * connection pool and dispatcher.
     */
    private val okHttpClientLazy: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    init {
        // Reads the companion's context, so initialize() must assign context before constructing
        // FileManager.
        networkStateDisposable = Observable.create(NetworkStateReceiver(context))
            .subscribe { networkState -> emitNetworkState(networkState) }
    }

    fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        check(prepared) { "FileManager not prepared to work" }
        // An empty user agent reuses the shared client's settings with no extra interceptor.
        val clientBuilder = if (userAgent.isNullOrEmpty()) getOkHttpClient().newBuilder() else createHttpClientWithUserAgent(userAgent)

        val headers = buildHeaders()?.build()
        // An empty header list still yields a pinner, just one with no pins.
        if (headers != null) clientBuilder.certificatePinner(headers)

        // Copies the volatile fields into locals so the null check and the use see the same values
        // even if clearSessionState() runs concurrently.
        val sslSocketFactory = sslSocketFactory
        val trustManager = trustManager
        // Both must be present; if either one is missing, the builder keeps its default TLS setup.
        if (sslSocketFactory != null && trustManager != null) clientBuilder.sslSocketFactory(sslSocketFactory, trustManager)

        return clientBuilder
    }

    fun createRetrofitBuilder(): Retrofit.Builder {
        check(prepared) { "FileManager not prepared to work" }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(retrofit2.a.a.a.a())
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
        // Repeat calls are ignored until logout() resets the flag, so new credentials passed
        // before then have no effect.
        if (prepared) return

        Logger.getInstance().i(TAG, "Preparing to work\n baseUrl: '$baseUrl'\n userAgent: '$userAgent'\n profileId: '$profileId'\n deviceId: '$deviceId'")

        this.baseUrl = baseUrl
        this.userAgent = userAgent
        this.profileId = profileId
        this.token = token
        this.deviceId = deviceId
        this.headers = headers
        this.sslSocketFactory = sslSocketFactory
        this.trustManager = trustManager

        // Set before the start() calls, so the builder methods pass their check if they are
        // reached from those calls.
        prepared = true

        Logger.getInstance().i(TAG, "Prepared to work")

        browser.start()
        uploader.start()
        downloader.start()
        offline.start()
    }

    fun logout(): Completable {
        Logger.getInstance().i(TAG, "Logging out")
        // The subscription is created only in init, so after logout this instance never emits
        // network states again, even if prepare() is called later.
        networkStateDisposable.dispose()
        // Cleared at once, so the builder methods fail their check while the stop and cleanup
        // steps are still running.
        prepared = false
        return Completable.mergeArray(
            uploader.stop(),
            downloader.stop(),
            offline.stop()
        ).a { clearRealm() }
            .a { deleteCacheAndOfflineFiles() }
            .a { clearSessionState() }
            .a { logLogout() }
    }

    @Synchronized
    fun getRealm(): Realm {
        // Every call hands out a separate Realm instance that the caller must close. The first
        // call also builds realmConfig, which opens the database file.
        return Realm.getInstance(realmConfig)!!
    }

    private fun createHttpClientWithUserAgent(userAgent: String): OkHttpClient.Builder {
        return getOkHttpClient().newBuilder()
            .a { chain -> addUserAgentHeader(userAgent, chain) }
    }

    // Returns null when no entries were passed to prepare()
    private fun buildHeaders(): CertificatePinner.Builder? {
        check(prepared) { "PhotoManager not prepared to work" }
        val builder = headers?.run {
            CertificatePinner.Builder()
                .apply {
                    for (header in this@run) {
                        // Each header's name becomes the host pattern and its values become the
                        // pins for that host.
                        add(header.name, *header.values.toTypedArray())
                    }
                }
        }
        return builder
    }

    private fun deleteCacheAndOfflineFiles() {
        Logger.getInstance().d(TAG, "Deleting cache and offline files")
        cache.run {
            deleteCacheFiles()
            deleteOfflineFiles()
        }
        Logger.getInstance().d(TAG, "Cache and offline files deleted")
    }

    private fun clearRealm() {
        Logger.getInstance().d(TAG, "Clearing realm db")
        // All four model types are deleted in one transaction, so an exception during the deletes
        // leaves none of them deleted.
        getRealm().use { realm -> realm.executeTransaction { r: Realm -> deleteRealmModels(r) } }
        Logger.getInstance().d(TAG, "Realm db cleared")
    }

    private fun deleteRealmModels(realm: Realm) {
        realm.delete(FileOfflineModel::class.java)
        realm.delete(FileDownloadModel::class.java)
        realm.delete(FileUploadModel::class.java)
        realm.delete(FileEntity::class.java)
    }

    private fun clearSessionState() {
        headers = null
        sslSocketFactory = null
        trustManager = null
    }

    private fun logLogout() {
        Logger.getInstance().i(TAG, "Logged out")
    }

    private fun emitNetworkState(networkState: NetworkStateReceiver.NetworkState) {
        getNetworkCondition().b_(networkState)
    }

    companion object {
        private const val TAG = "FileMgr"

        @JvmStatic
        lateinit var manager: FileManager
            private set
        lateinit var browser: FileTreeBrowser
            private set
        lateinit var operations: FileOperations
            private set
        lateinit var uploader: FileUploader
            private set
        lateinit var downloader: FileDownloader
            private set
        lateinit var offline: OfflineStorageManager
        lateinit var cache: CacheManager
        lateinit var wsEventHandler: FsWsEventHandler
        var isInitialised = false
            private set

        @Volatile
        lateinit var context: Context
            private set

        @JvmStatic
        fun initialize(context: Context) {
            this.context = context
            cache = CacheManager()
            manager = FileManager()
            browser = FileTreeBrowser()
            operations = FileOperations()
            uploader = FileUploader()
            downloader = FileDownloader()
            offline = OfflineStorageManager()
            wsEventHandler = FsWsEventHandler
            isInitialised = true
        }

        // The migration is only attached when a database with an older schema already exists
        private val realmConfig: RealmConfiguration by lazy {
            // Opens the file without a schema only to read its stored version, and closes it
            // before the typed configuration is built.
            val rc = DynamicRealm.getInstance(RealmConfiguration.Builder().a("evsatro_files.realm").build())
            val oldVer = rc.version
            rc.close()
            Logger.getInstance().i(TAG, "Database old schema version $oldVer; new version 7")
            val realmConfig = RealmConfiguration.Builder()
                .a("evsatro_files.realm")
                .a(7L)
                .modules(FilesRealmModule())
                .b(true)
                .a(true)
            if (oldVer <= 0L) {
                realmConfig.a().build()
            } else {
                realmConfig.migration(FilesRealmMigration()).build()
            }
        }

        @Throws(IOException::class)
        fun deleteOldCacheFiles() {
            // Logs instead of throwing when initialize() has not run yet.
            if (isInitialised) {
                cache.deleteOldCacheFiles()
            } else {
                Logger.getInstance().e(TAG, "deleteOldCacheFiles(): FileManager is not initialised")
            }
        }

        @Throws(IOException::class)
        private fun addUserAgentHeader(userAgent: String, chain: Interceptor.Chain): Response {
            // Rebuilds the request with the same method and body, so only the header differs.
            val source = chain.request()
            return chain.proceed(
                source.newBuilder()
                    .a("User-Agent", userAgent)
                    .method(source.method(), source.body())
                    .build()
            )
        }
    }
}
