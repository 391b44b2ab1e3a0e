/*
 * Holds one suggestion record read from JSON by Gson, with each property bound to its snake_case
 * key. Every parameter has a default, so Kotlin gives the class a no-argument constructor, and
 * keys missing from the response keep these empty or zero values.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class CommonSuggestionDto(
    @SerializedName(value = "id")
    var id: String = "",

    @SerializedName(value = "name")
    var name: String = "",

    @SerializedName(value = "type")
    var type: String = "",

    @SerializedName(value = "subtype")
    var subType: String = "",

    @SerializedName(value = "created")
    var createdAt: String = "",

    @SerializedName(value = "updated")
    var updatedAt: String = "",

    @SerializedName(value = "user_id")
    var userId: Long = 0L,

    @SerializedName(value = "lang")
    var lang: String = "",

    @SerializedName(value = "tokens")
    var tokens: List<String> = emptyList(),

    @SerializedName(value = "refs_count")
    var refCount: Int = 0,

    @SerializedName(value = "live_refs_count")
    var liveRefCount: Int = 0,
)
