/*
 * Gson model of one link, holding its href and templated flag.
 */
package com.evsatro.cloudikecleaner.core.api.model

import com.google.gson.annotations.SerializedName

data class LinkDto(
    @SerializedName("href") val href: String,
    @SerializedName("templated") val template: Boolean
)
