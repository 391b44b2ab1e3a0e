/*
 * Sends analytics events and user properties to Firebase, or logs an error where Firebase cannot
 * be created. The backend is chosen once, on first use, from the detected service type and then
 * cached. Both logEvent and setUserProperty go through getAnalytics, so a subclass that overrides
 * it redirects both calls.
 */
package com.evsatro.evsatro.analytics

import android.app.Application
import android.os.Bundle
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.ServiceType
import com.evsatro.evsatro.tool.ServiceUtil
import com.evsatro.logging.Logger
import com.google.firebase.analytics.FirebaseAnalytics

open class AnalyticsTracker {
    open fun init(app: Application) {
    }

    // Firebase is only available on devices with Google services
    private val analytics = lazy {
        when (ServiceUtil.getServiceType(App.getInstance())) {
            ServiceType.GOOGLE_SERVICES ->
                FirebaseAnalytics.getInstance(App.getInstance())
            else -> null
        }
    }

    open fun getAnalytics(): Any? = analytics.value

    open fun logEvent(event: String, bundle: Bundle?) {
        if (getAnalytics() is FirebaseAnalytics)
            (getAnalytics() as FirebaseAnalytics).logEvent(event, bundle)
        else Logger.getDefaultLogger().error(javaClass.simpleName, "analytics is not initialised")
    }

    open fun setUserProperty(key: String, value: String) {
        if (getAnalytics() is FirebaseAnalytics)
            (getAnalytics() as FirebaseAnalytics).setUserProperty(key, value)
        else Logger.getDefaultLogger().error(javaClass.simpleName,"analytics is not initialised")
    }
}
