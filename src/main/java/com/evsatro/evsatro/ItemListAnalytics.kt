package com.evsatro.evsatro

import android.os.Bundle
import com.evsatro.evsatro.analytics.AnalyticsTracker

object ItemListAnalytics : AnalyticsTracker() {
    /**
     * The period is sent as item_category on view_item_list.
     */
    fun logViewItemList(period: String, extras: Bundle? = null) {
        val params = Bundle(extras ?: Bundle())
        params.putString("item_category", period)
        logEvent("view_item_list", params)
    }

    /** A screen shown, as screen_view with its screen_name. */
    fun logScreenView(screenName: String, extras: Bundle?) {
        val params = Bundle(extras ?: Bundle())
        params.putString("screen_name", screenName)
        logEvent("screen_view", params)
    }

    /** A contacts backup setting, kept as the user property of that name. */
    fun logContacts(property: String, value: String) = setUserProperty(property, value)
}
