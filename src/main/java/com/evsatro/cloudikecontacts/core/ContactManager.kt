/*
 * Holds process-wide configuration and the shared backup, restore, recover and black list objects,
 * and builds the HTTP client stack for ContactBookApi. initialize must precede prepare: it stores
 * the Context and flags and creates the processors and competition analyzer. prepare then stores
 * the server URL, token, profile and device ids and optional pinning and TLS settings, and
 * restores the backup schedule; the client and Retrofit builders throw IllegalStateException until
 * it has run. clearResources undoes that prepared state but leaves initialization in place.
 */
package com.evsatro.cloudikecontacts.core

import android.content.Context
import com.evsatro.cloudikecontacts.component.ContactComponent
import com.evsatro.cloudikecontacts.core.backup.BackupProcessor
import com.evsatro.cloudikecontacts.core.backup.PlannedBackupProcessor
import com.evsatro.cloudikecontacts.core.blacklist.BlackList
import com.evsatro.cloudikecontacts.core.competition.CompetitionStatusSource
import com.evsatro.cloudikecontacts.core.competition.IntegrationCompetitionAnalyzer
import com.evsatro.cloudikecontacts.core.competition.StandaloneCompetitionAnalyzer
import com.evsatro.cloudikecontacts.core.prefs.BackupPreferences
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor
import com.evsatro.cloudikecontacts.rest.ContactBookApi
import com.evsatro.cloudikecontacts.rest.NameValues
import com.evsatro.cloudikecontacts.rest.interceptors.GzipRequestInterceptor
import com.evsatro.cloudikecontacts.rest.interceptors.RoamingInterceptor
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.schedulers.Schedulers
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * The main class to setup Phone Contact manager
 */
object ContactManager {
  /**
   * Chooses the CompetitionStatusSource created in initialize: INTEGRATION yields
   * IntegrationCompetitionAnalyzer, STANDALONE yields StandaloneCompetitionAnalyzer.
   */
  enum class CompetitionMode {
    STANDALONE, INTEGRATION
  }

  lateinit var baseUrl: String
  /**
   * Set by initialize; volatile so readers on other threads, such as the isRoaming check, see the
   * stored Context.
   */
  @Volatile
  lateinit var context: Context
    private set
  lateinit var token: String
    private set
  lateinit var userProfileId: String
  lateinit var deviceId: String
    private set
  @JvmStatic
  lateinit var prefs: BackupPreferences
  @JvmStatic
  lateinit var backupProcessor: BackupProcessor
    private set
  @JvmStatic
  lateinit var restoreProcessor: RestoreProcessor
    private set
  @JvmStatic
  lateinit var recoverProcessor: RecoverProcessor
    private set
  @JvmStatic
  lateinit var blackList: BlackList
    private set
  lateinit var competitionMode: CompetitionMode
    private set
  lateinit var competitorPackageName: String
    private set
  lateinit var competitionAnalyzer: CompetitionStatusSource

  @JvmStatic
  lateinit var plannedBackupProcessor: PlannedBackupProcessor
    private set

  /**
   * An empty value, as left by resetState or passed to prepare, makes createOkHttpClientBuilder
   * skip the User-Agent interceptor.
   */
  private lateinit var userAgent: String
  /**
   * Gates the builders and makes prepare a no-op while true; only resetState sets it back to
   * false.
   */
  @Volatile
  var isPrepared: Boolean = false
    private set
  @Volatile
  private var profiles: List<NameValues>? = null
  @Volatile
  private var sslSocketFactory: SSLSocketFactory? = null
  @Volatile
  private var trustManager: X509TrustManager? = null
  var isLocalOnly: Boolean = false
    private set
  /**
   * Set last in initialize and never cleared, so after one full initialize later calls are ignored
   * even after clearResources.
   */
  @JvmStatic
  var isInitialized: Boolean = false
    private set
  var isAutoBackupEnabled = true
    private set

  private lateinit var contactComponent: ContactComponent
  // Service instance with current configuration
  internal val evsatroService: ContactBookApi by lazy { createEvsatroService() }

  /**
   * The four logout calls run immediately on the caller's thread; stopping the black list backup
   * and the reset run only on subscription, on an IO thread, and the reset is skipped if
   * stopBackup fails.
   */
  @JvmStatic
  fun clearResources(): Completable {
    backupProcessor.logout()
    restoreProcessor.logout()
    plannedBackupProcessor.onLogout()
    recoverProcessor.logout()
    return blackList.stopBackup()
        .andThen(Completable.create(CompletableOnSubscribe {
          resetState(it)
        }))
        .subscribeOn(Schedulers.io())
  }

  /**
   * Blanks strings to empty rather than unsetting them, so later reads do not throw; processors,
   * Context and isInitialized are kept, and completion is signalled last.
   */
  private fun resetState(emitter: CompletableEmitter) {
    prefs.clearAll()
    baseUrl = ""
    userAgent = ""
    userProfileId = ""
    token = ""
    deviceId = ""
    isPrepared = false
    profiles = null
    sslSocketFactory = null
    trustManager = null
    emitter.onComplete()
  }

  /**
   * Returns a builder with one rule per profiles entry, name as host pattern and values as pins,
   * or null when profiles is null; an empty list gives a builder with no rules.
   */
  private fun buildCertificatePinner(): CertificatePinner.Builder? {
    if (!isPrepared) {
      throw IllegalStateException("PhotoManager not prepared to work")
    }

    profiles?.run {
      CertificatePinner.Builder().apply {
        forEach { nv ->
          add(nv.name, *nv.values.toTypedArray())
        }
      }.apply {
        return this
      }
    }

    // In case of "null"
    return null
  }

  /**
   * This method returns preconfigured [OkHttpClient.Builder] object from [OkHttpClient].
   *
   * @throws IllegalStateException if [prepare] was not executed
   */
  fun createOkHttpClientBuilder(): OkHttpClient.Builder {
    if (!isPrepared) {
      throw IllegalStateException("ContactManager not prepared to work")
    }

    // A non-empty userAgent yields a base builder that already has the User-Agent interceptor, so
    // it runs before any interceptor added later.
    return (if (userAgent.isEmpty()) {
      OkHttpClient.Builder()
    } else {
      createUserAgentClientBuilder(userAgent)
    }.apply {
      buildCertificatePinner()?.build()?.let {
        certificatePinner(it)
      }
      // sslSocketFactory is called only when both the socket factory and the trust manager are
      // present; either alone is ignored.
      sslSocketFactory?.let {ssl ->
        trustManager?.let {tm ->
          sslSocketFactory(ssl, tm)
        }
      }
    }).apply {
      // Added on every builder returned here, after the User-Agent interceptor and before any
      // interceptor the caller adds.
      addInterceptor(RoamingInterceptor())
    }
  }

  /**
   * This method returns preconfigured [Retrofit.Builder] object from [Retrofit].
   *
   * @throws IllegalStateException if [prepare] was not executed
   */
  fun createRetrofitBuilder(): Retrofit.Builder {
    if (!isPrepared) {
      throw IllegalStateException("ContactManager not prepared to work")
    }

    return Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
  }

  private fun createUserAgentClientBuilder(userAgent: String): OkHttpClient.Builder =
      OkHttpClient.Builder()
          .addInterceptor { chain ->
            applyUserAgent(userAgent, chain)
          }

  /**
   * header replaces any User-Agent already on the request; method and body are copied unchanged.
   */
  private fun applyUserAgent(userAgent: String, chain: Interceptor.Chain): Response {
    val request = chain.request()
    return chain.proceed(request.newBuilder()
        .header("User-Agent", userAgent)
        .method(request.method(), request.body())
        .build())
  }

  /**
   * Logs an error and returns on repeat calls; the Context is stored before the preferences,
   * component and analyzer are built from it.
   */
  @JvmStatic
  fun initialize(context: Context, competitionMode: CompetitionMode, competitorPackageName: String, isLocalOnly: Boolean,
      isAutoBackupEnabled: Boolean) {
    if (isInitialized) {
      Logger.getDefaultLogger().error("CnMgr", "ContactManager already initialized, skipping second initialization.")
      return
    }
    ContactManager.context = context
    ContactManager.competitionMode = competitionMode
    ContactManager.competitorPackageName = competitorPackageName
    ContactManager.isLocalOnly = isLocalOnly
    ContactManager.isAutoBackupEnabled = isAutoBackupEnabled
    prefs = BackupPreferences(ContactManager.context)
    backupProcessor = BackupProcessor()
    plannedBackupProcessor = PlannedBackupProcessor()
    restoreProcessor = RestoreProcessor()
    recoverProcessor = RecoverProcessor()
    contactComponent = ContactComponent.create(ContactManager.context)
    blackList = contactComponent.blackList
    competitionAnalyzer = if (ContactManager.competitionMode == CompetitionMode.INTEGRATION) {
      IntegrationCompetitionAnalyzer(ContactManager.context)
    } else {
      StandaloneCompetitionAnalyzer(ContactManager.context)
    }
    isInitialized = true
  }

  /**
   * Needs initialize first, since it calls plannedBackupProcessor; the ids, URL and user agent are
   * logged at debug level, the token is not.
   */
  @JvmStatic
  fun prepare(baseUrl: String, token: String, profileId: String, userAgent: String, deviceId: String,
      profiles: List<NameValues>? = null,
      sslSocketFactory: SSLSocketFactory? = null,
      trustManager: X509TrustManager? = null) {
    if (isPrepared) return
    Logger.getDefaultLogger().info("CnMgr", "Preparing to work")
    Logger.getDefaultLogger().debug("CnMgr", "baseUrl: $baseUrl")
    Logger.getDefaultLogger().debug("CnMgr", "userAgent: $userAgent")
    Logger.getDefaultLogger().debug("CnMgr", "userProfileId: $profileId")
    Logger.getDefaultLogger().debug("CnMgr", "uniqueDeviceId: $deviceId")
    ContactManager.baseUrl = baseUrl
    ContactManager.userAgent = userAgent
    ContactManager.userProfileId = profileId
    ContactManager.token = token
    ContactManager.deviceId = deviceId
    this.profiles = profiles
    this.sslSocketFactory = sslSocketFactory
    this.trustManager = trustManager
    // Set before restoreBackupSchedule runs, so any client builder used there passes the prepared
    // check.
    isPrepared = true
    plannedBackupProcessor.restoreBackupSchedule()
    Logger.getDefaultLogger().info("CnMgr", "Prepared to work")
  }

  /**
   * This method creates new [ContactBookApi] object with preconfigured [Retrofit] and [OkHttpClient].
   *
   * @return new [ContactBookApi] instance
   *
   * ---
   *
   * @throws IllegalStateException if [prepare] was not executed
   */
  private fun createEvsatroService(): ContactBookApi {
    // Runs once via the lazy property; if it throws because prepare has not run, lazy caches
    // nothing and retries on the next access.
    val okHttpClientBuilder = createOkHttpClientBuilder()

    // HEADERS level logs request and response lines and headers, not bodies; it follows
    // RoamingInterceptor and precedes GzipRequestInterceptor.
    okHttpClientBuilder.addInterceptor(HttpLoggingInterceptor {
      logMessage(it)
    }.setLevel(HttpLoggingInterceptor.Level.HEADERS))
    // Read and write timeouts become 20 seconds; the connect timeout keeps the OkHttp default.
    val client = okHttpClientBuilder
        .addInterceptor(GzipRequestInterceptor())
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    return createRetrofitBuilder().client(client).build().create(ContactBookApi::class.java)
  }

  private fun logMessage(message: String) {
    Logger.getDefaultLogger().debug("CnMgr", message)
  }
}
