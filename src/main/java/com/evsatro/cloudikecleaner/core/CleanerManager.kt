/*
 * Declares a manager that is configured with a server address, auth token, profile id, user agent
 * and optional interceptors and TLS settings, and that then hands out one Cleaner per CleanerType
 * while exposing a coroutine scope.
 */
package com.evsatro.cloudikecleaner.core

import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerType
import kotlinx.coroutines.CoroutineScope
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

internal interface CleanerManager {

    val scope: CoroutineScope

    suspend fun prepareToWork(
        authToken: String,
        baseUrl: String,
        userProfileId: String,
        userAgent: String,
        interceptors: List<AppInterceptor>? = null,
        sslSocketFactory: SSLSocketFactory? = null,
        trustManager: X509TrustManager? = null
    )

    fun getCleaner(type: CleanerType): Cleaner
}
