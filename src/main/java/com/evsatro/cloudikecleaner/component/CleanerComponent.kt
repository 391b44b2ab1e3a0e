/*
 * Describes the object graph a cleaner session runs on: a coroutine scope, a readiness condition,
 * a logger, one cleaner controller and a set of cleaners, all built from a single NetworkModule
 * configuration passed through factory.
 */
package com.evsatro.cloudikecleaner.component

import android.content.Context
import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor
import com.evsatro.cloudikecleaner.core.cleaner.Cleaner
import com.evsatro.cloudikecleaner.core.cleaner.CleanerController
import com.evsatro.cloudikecleaner.di.module.NetworkModule
import com.evsatro.cloudikecleaner.utils.PreparedToWorkCondition
import com.evsatro.cloudikecleaner.utils.concurrent.Logger
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope

interface CleanerComponent {

    val scope: CoroutineScope
    val preparedCondition: PreparedToWorkCondition
    val logger: Logger

    val cleaner: CleanerController
    val cleaners: Set<Cleaner>

    companion object {
        // Its parameters run token, userProfileId, baseUrl, while NetworkModule's constructor
        // wants baseUrl before userProfileId, so the call reorders them by position; keep both
        // lists in step when adding a parameter.
        fun factory(
            context: Context,
            token: String,
            userProfileId: String,
            baseUrl: String,
            userAgent: String,
            headers: List<AppInterceptor>?,
            soketFactory: SSLSocketFactory?,
            trustManager: X509TrustManager?
        ): CleanerComponent = DaggerCleanerComponent.builder()
            .appModule(
                NetworkModule(
                    context, token, baseUrl, userProfileId, userAgent,
                    soketFactory, trustManager, headers
                )
            )
            .build()
    }
}
