/*
 * Gson request body for confirming a purchase, serialized under the keys subscription_id and
 * token.
 */
package com.evsatro.evsatro.subscriptions.inappbilling.api.dto

import com.google.gson.annotations.SerializedName

data class ConfirmPurchaseRequest(
    @SerializedName("subscription_id")
    val subscriptionId: String,
    @SerializedName("token")
    val purchaseToken: String,
) {
    /**
     * The log label differs from the class name.
     */
    override fun toString(): String {
        return "ConfirmSubscriptionPurchaseReq(subscriptionId=$subscriptionId, purchaseToken=$purchaseToken)"
    }
}
