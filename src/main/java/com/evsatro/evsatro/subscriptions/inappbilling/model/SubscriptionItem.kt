/*
 * Realm-stored form of a catalogue subscription, keyed by its subscription id. The companion
 * builds an unmanaged instance from the server DTO and copies the catalogue fields. It leaves the
 * three price fields at their defaults. toString gives a one-line dump for logs.
 */
package com.evsatro.evsatro.subscriptions.inappbilling.model

import com.evsatro.evsatro.subscriptions.inappbilling.api.dto.SubscriptionInfo
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm requires model classes to be open so that it can subclass them.
 */
open class SubscriptionItem : RealmObject() {

    /**
     * Reading this before it is set throws UninitializedPropertyAccessException. As the primary
     * key, its value must be unique among stored items.
     */
    @PrimaryKey
    lateinit var subscriptionId: String

    var name: String = ""
    var description: String = ""
    var size: Long = 0
    var billingPeriod: String = ""
    var activationCount: Int = 0
    /**
     * The price text and currency code may be null, unlike the catalogue fields.
     */
    var priceStr: String? = ""
    var priceAmountMicros: Long = 0
    var priceCurrencyCode: String? = ""
    var relatedProducts: RealmList<String> = RealmList()

    companion object {
        // The related products are copied into a new RealmList, so the item never shares the DTO's
        // list. For example, ["a","b"] becomes a RealmList of two strings.
        fun fromSubscriptionInfo(view: SubscriptionInfo) = RealmList<String>().let { list ->
            list.addAll(view.relatedProducts)
            SubscriptionItem().apply {
                subscriptionId = view.subscriptionId
                name = view.name
                description = view.description
                size = view.size
                billingPeriod = view.billingPeriod
                activationCount = view.activationCount
                relatedProducts = list
            }
        }
    }

    /**
     * relatedProducts is joined with the default ", " separator, so two ids print as [a, b].
     */
    override fun toString(): String {
        return "subscriptionId '$subscriptionId'; " +
                "name '$name'; " +
                "description '$description'; " +
                "size $size; " +
                "billingPeriod '$billingPeriod'; " +
                "activationCount $activationCount; " +
                "priceStr '$priceStr'; " +
                "priceAmountMicros $priceAmountMicros; " +
                "priceCurrencyCode '$priceCurrencyCode'; " +
                "relatedProducts ${relatedProducts.joinToString(prefix = "[", postfix = "]")}"
    }

}
