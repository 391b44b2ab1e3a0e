/*
 * Gson model of one catalogue entry in the subscription list response. Each field maps to a
 * snake_case JSON key.
 */
package com.evsatro.evsatro.subscriptions.inappbilling.api.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor. Gson builds the object
 * through it, so any key missing from the JSON keeps its default, such as an empty list for
 * related_products.
 */
data class SubscriptionInfo(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("description")
    val description: String = "",
    @SerializedName("size")
    val size: Long = 0,
    @SerializedName("subscription_id")
    val subscriptionId: String = "",
    @SerializedName("billing_period")
    val billingPeriod: String = "",
    @SerializedName("count_of_activations")
    val activationCount: Int = 0,
    @SerializedName("related_products")
    val relatedProducts: List<String> = emptyList(),
) {
    /**
     * Prints all seven fields on one line under the label SubscriptionView.
     */
    override fun toString(): String {
        return "SubscriptionView(" +
                "name=$name, " +
                "description=$description, " +
                "size=$size, " +
                "subscriptionId=$subscriptionId, " +
                "billingPeriod=$billingPeriod, " +
                "activationCount=$activationCount, " +
                "relatedProducts=$relatedProducts)"
    }
}
