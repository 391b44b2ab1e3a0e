/*
 * Builds the injector for CleanerManagerImpl in two steps: first a CleanerComponent from the
 * caller's settings, then an injector that depends on that component.
 */
package com.evsatro.cloudikecleaner.component

import android.content.Context
import com.evsatro.cloudikecleaner.core.CleanerManagerImpl
import com.evsatro.cloudikecleaner.core.api.model.AppInterceptor
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

internal interface CleanerInjector {
    fun inject(cleanerManager: CleanerManagerImpl)
    companion object {
        fun factory(
            context: Context,
            baseUrl: String,
            token: String,
            profileId: String,
            userAgent: String,
            headers: List<AppInterceptor>?,
            soketFactory: SSLSocketFactory?,
            trustManager: X509TrustManager?
        ): CleanerInjector {
            // Arguments follow CleanerComponent.factory's order (token, profileId, baseUrl), not
            // this method's own order, which puts baseUrl first.
            val component = CleanerComponent.factory(
                context, token, profileId,
                baseUrl, userAgent, headers, soketFactory, trustManager
            )
            // Each call builds a fresh component and module, so nothing is shared between
            // injectors made by separate calls.
            return DaggerCleanerInjector.builder()
                .component(component)
                .build()
        }
    }
}
