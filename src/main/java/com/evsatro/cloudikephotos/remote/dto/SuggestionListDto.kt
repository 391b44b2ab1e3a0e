/*
 * Gson model of a list of suggestions grouped into address, album, calendar and label lists, with
 * an optional link to the next page.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class SuggestionListDto(
    @SerializedName("_embedded") val embedded: Embedded = Embedded(),
    @SerializedName("_links") val links: Links = Links()
) {
    override fun toString(): String {
        return "SuggestionListDto(embedded=$embedded, links=$links)"
    }

    data class Embedded(
        @SerializedName("address_suggestions") val addressSuggestions: List<CommonSuggestionDto> = emptyList(),
        @SerializedName("album_suggestions") val albumSuggestions: List<CommonSuggestionDto> = emptyList(),
        @SerializedName("calendar_suggestions") val calendarSuggestions: List<CommonSuggestionDto> = emptyList(),
        @SerializedName("label_suggestions") val labelSuggestions: List<CommonSuggestionDto> = emptyList()
    ) {
        override fun toString(): String {
            return "Embedded(addressSuggestions=$addressSuggestions, " +
                    "albumSuggestions=$albumSuggestions, calendarSuggestions=$calendarSuggestions, " +
                    "labelSuggestions=$labelSuggestions)"
        }
    }

    data class Links(
        @SerializedName("next") val next: LinkDto? = null
    ) {
        override fun toString(): String {
            return "Links(next=$next)"
        }
    }
}
