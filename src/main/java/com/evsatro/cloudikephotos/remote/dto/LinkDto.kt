/*
 * A link object carrying an href and a templated flag, which default to empty and false.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class LinkDto(
    @SerializedName(value = "href")
    var href: String = "",

    @SerializedName(value = "templated")
    var template: Boolean = false,
)
