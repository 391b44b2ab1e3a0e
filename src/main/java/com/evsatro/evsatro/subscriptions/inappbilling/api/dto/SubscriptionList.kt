/*
 * Gson model of one page of the subscription catalogue: the entries, the server's total count and
 * a next_page value.
 */
package com.evsatro.evsatro.subscriptions.inappbilling.api.dto

import com.google.gson.annotations.SerializedName

/**
 * With all defaults, a missing content key gives an empty list, not null.
 */
data class SubscriptionList(
    @SerializedName("content")
    val content: List<SubscriptionInfo> = emptyList(),
    @SerializedName("total_count")
    val totalCount: Int = 0,
    @SerializedName("next_page")
    val nextPage: String = "",
) {
    override fun toString(): String {
        return "SubscriptionListView(" +
                "content=$content, " +
                "totalCount=$totalCount, " +
                "nextPage=$nextPage)"
    }
}
