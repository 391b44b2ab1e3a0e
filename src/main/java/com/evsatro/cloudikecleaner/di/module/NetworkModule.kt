/*
 * Supplies session-level values and the PhotosApi service. Caller settings enter through the
 * constructor; token and user profile id are exposed as named bindings, and createService
 * assembles an OkHttp client from the user agent, optional certificate pins from buildHeaders,
 * optional custom TLS and a header-level logger, then wraps it in Retrofit with Gson.
 */
package com.evsatro.cloudikecleaner.di.module

import android.content.Context
import com.evsatro.cloudikecleaner.core.api.PhotosApi
import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.concurrent.LoggerImpl
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class NetworkModule(
    private val context: Context,
    @get:Provides @get:Named(TOKEN_KEY)
    val token: String,
    private val baseUrl: String,
    @get:Provides @get:Named(USER_PROFILE_ID_KEY)
    val userProfileId: String,
    private val userAgent: String,
    private val sslSocketFactory: SSLSocketFactory?,
    private val trustManager: X509TrustManager?,
    private val headers: List<AppInterceptor>?
) {
    /**
     * Unscoped, so each injection point gets its own condition, starting as false.
     */
    @Provides
    fun providePreparedToWorkCondition(): PreparedToWorkCondition = PreparedToWorkCondition(false)

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings; a new scope is built on
     * every injection.
     */
    @Provides
    fun provideCleanerScope(): CoroutineScope = CoroutineScope(CoroutineName(CLEANER_SCOPE_NAME) +
            Dispatchers.IO +
            SupervisorJob())

    @Provides
    fun provideContext(): Context = context

    @Provides
    @Named(CPU_COUNT_KEY)
    fun getCpuCount(): Int = Runtime.getRuntime().availableProcessors()

    @Provides
    fun provideHeaders(): List<AppInterceptor>? = headers

    // Collects the configured certificate pins; null when no entries were given
    @Provides
    fun buildHeaders(headers: List<AppInterceptor>?): CertificatePinner.Builder? {
        var okHeaders: CertificatePinner.Builder? = null
        // Only a null list gives null; an empty list still yields a builder with no pins, which
        // createService then installs.
        if (headers != null) {
            okHeaders = CertificatePinner.Builder().apply {
                for (header in headers) {
                    // The entry's name is the host pattern and every string in value becomes a pin
                    // for it, so one entry can carry several pins.
                    this.add(header.name, *header.value.toTypedArray())
                }
            }
        }
        return okHeaders
    }

    @Provides
    fun createService(
        logger: LoggerImpl,
        okHeaders: CertificatePinner.Builder?
    ): PhotosApi {
        val client = OkHttpClient.Builder().apply {
            // A blank or whitespace-only agent adds no interceptor, leaving OkHttp's default
            // User-Agent; otherwise header replaces any User-Agent already on the request.
            if (!userAgent.isBlank())
                addInterceptor { chain ->
                    chain.proceed(
                        chain.request()
                            .newBuilder()
                            .header("User-Agent", userAgent)
                            .method(chain.request().method(), chain.request().body())
                            .build()
                    )
                }
            okHeaders?.let { headers ->
                this.certificatePinner(headers.build())
            }
            // Both must be non-null; with only one of them set, OkHttp's default TLS setup stays.
            if (sslSocketFactory != null && trustManager != null) {
                this.sslSocketFactory(sslSocketFactory, trustManager)
            }
            // Added after the User-Agent interceptor, so logged requests show the replaced header;
            // HEADERS level logs request and response lines and headers but no bodies.
            addInterceptor(
                HttpLoggingInterceptor {
                    logger.debug("PhotoService", it)
                }.apply { setLevel(HttpLoggingInterceptor.Level.HEADERS) }
            )
            connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        }
        // Retrofit rejects a baseUrl whose path does not end with a slash, throwing when the
        // service is first provided.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client.build())
            .build()
            .create(PhotosApi::class.java)
    }

    companion object {
        const val CONNECT_TIMEOUT = 20L
        const val READ_TIMEOUT = 20L
        const val TOKEN_KEY = "TOKEN_KEY"
        const val USER_PROFILE_ID_KEY = "USER_PROFILE_ID_KEY"
        const val CPU_COUNT_KEY = "CPU_COUNT_KEY"
        const val CLEANER_SCOPE_NAME = "CLEANER_SCOPE_NAME"
    }
}
