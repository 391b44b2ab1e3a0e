/*
 * Holds one hypermedia link as Gson reads it: the href string and a private templated flag.
 * Equality needs both to match. hashCode adds 1 or 0 for the flag, so the same href with different
 * flags hashes differently.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

class LinkDto(
    @SerializedName("href") val href: String,
    @SerializedName("templated") private val templated: Boolean,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkDto) return false
        if (href != other.href) return false
        if (templated != other.templated) return false
        return true
    }

    override fun hashCode(): Int {
        var result = href.hashCode()
        result = 31 * result + (if (templated) 1 else 0)
        return result
    }

    override fun toString(): String {
        // The flag appears under the label template.
        return "LinkDto(href=$href, template=$templated)"
    }
}
