/*
 * Holds a location read from JSON: coordinates default to 0.0, and the address list stays null
 * when the key is missing.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

class GeoDto {
    @SerializedName(value = "longitude")
    var longitude: Double = 0.0

    @SerializedName(value = "latitude")
    var latitude: Double = 0.0

    @SerializedName(value = "addresses_i18n")
    var addresses: List<Address>? = null

    /**
     * One localized address entry; each of its fields stays null when its key is absent.
     */
    class Address {
        @SerializedName(value = "lang")
        var lang: String? = null

        @SerializedName(value = "locality")
        var locality: String? = null

        @SerializedName(value = "address")
        var address: String? = null

        /**
         * The element type is Any, so Gson fills this list with its own generic maps, lists,
         * strings and doubles.
         */
        @SerializedName(value = "components")
        var components: List<Any>? = null
    }

    companion object
}
