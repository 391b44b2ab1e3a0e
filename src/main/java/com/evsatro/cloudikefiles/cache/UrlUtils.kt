/*
 * Provides a fixed divider string and removes query parameters whose names are empty from a URL.
 */
package com.evsatro.cloudikefiles.cache

private val DIVIDER = "-".repeat(100)
val divider: String
    get() = DIVIDER

fun normalizeUrl(url: String): String {
    var tokens = url.split('?')
    var cleanUrl = tokens[0]
    if (tokens.size > 1) {
        cleanUrl += "?"
        tokens = tokens[1].split("&")
        for (part in tokens) {
            val subTokens = part.split("=")
            // Example: "a?=x&b=1" becomes "a?b=1", because "=x" has an empty name and "&" is added
            // only after an earlier kept parameter.
            if (subTokens[0] != "") {
                if (cleanUrl.last() != '?')
                    cleanUrl += "&"
                cleanUrl += part
            }
        }
    }
    return cleanUrl
}
