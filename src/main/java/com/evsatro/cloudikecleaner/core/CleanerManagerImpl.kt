/*
 * Implements CleanerManager by passing itself to CleanerInjector's inject, first at construction
 * with placeholder settings and again in prepareToWork with the caller's server, token and TLS
 * settings. Each call replaces apiClient and runs inject on this object once more, so the @Inject
 * fields come from the latest injector. prepareToWork sets the prepared flag to true on success
 * and false on failure, and getCleaner calls checkPrepared on that flag before it looks up a
 * cleaner.
 */
package com.evsatro.cloudikecleaner.core

import android.content.Context
import com.evsatro.cloudikecleaner.component.CleanerInjector
import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerController
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import kotlinx.coroutines.CoroutineScope
import javax.inject.Inject
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

internal class CleanerManagerImpl(
    private val context: Context,
) : CleanerManager {

    @Inject
    lateinit var preparedToWorkCondition: PreparedToWorkCondition

    @Inject
    lateinit var logger: Logger

    /**
     * Searched by type in getCleaner; if two cleaners share a type, find returns the first one in
     * the set's iteration order.
     */
    @Inject
    lateinit var cleaners: Set<@JvmSuppressWildcards Cleaner>

    @Inject
    override lateinit var scope: CoroutineScope

    @Inject
    lateinit var cleanerFactory: CleanerController

    private var apiClient: CleanerInjector

    init {
        // Injects with placeholder settings until prepareToWork supplies the real ones.
        apiClient = CleanerInjector.factory(
            context,
            "http://localhost",
            "",
            "",
            "",
            null,
            null,
            null
        ).apply { inject(this@CleanerManagerImpl) }
    }


    override suspend fun prepareToWork(
        authToken: String,
        baseUrl: String,
        userProfileId: String,
        userAgent: String,
        interceptors: List<AppInterceptor>?,
        sslSocketFactory: SSLSocketFactory?,
        trustManager: X509TrustManager?
    ) {
        // Any exception from building or injecting goes to onFailure and is not rethrown, so
        // callers learn of failure only through the flag and the log.
        runCatching {
            apiClient = CleanerInjector.factory(
                context = context,
                baseUrl = baseUrl,
                token = authToken,
                userAgent = userAgent,
                profileId = userProfileId,
                headers = interceptors,
                soketFactory = sslSocketFactory,
                trustManager = trustManager
            ).apply { inject(this@CleanerManagerImpl) }
            // Set only after the new injector has been built and applied to this object.
            preparedToWorkCondition.set(true)
            logger.info(
                TAG,
                "Prepared to work!   baseUrl: $baseUrl   userAgent: $userAgent" +
                        "   userProfileId: $userProfileId"
            )
        }.onFailure {
            preparedToWorkCondition.set(false)
            logger.error(
                TAG,
                "Fail when preparing to work!",
                it
            )
        }
    }

    override fun getCleaner(type: CleanerType): Cleaner {
        preparedToWorkCondition.checkPrepared()
        return cleaners.find { it.type == type } ?: throw NoSuchElementException("$type cleaner is not found!")
    }

    companion object {
        private const val TAG = "CleanerManager"
    }
}
