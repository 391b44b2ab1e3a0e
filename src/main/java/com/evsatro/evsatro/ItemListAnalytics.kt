package com.evsatro.evsatro

import android.os.Bundle
import com.evsatro.evsatro.analytics.AnalyticsTracker

object ItemListAnalytics : AnalyticsTracker() {
    /**
     * The period is sent as item_category on view_item_list.
     */
    fun logViewItemList(period: String) {
        val params = Bundle()
        params.putString("item_category", period)
        logEvent("view_item_list", params)
    }
}
