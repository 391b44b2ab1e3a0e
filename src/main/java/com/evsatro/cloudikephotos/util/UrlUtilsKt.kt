/*
 * Removes every query parameter named jwt from a URL string and keeps the other parameters in
 * their order.
 */
package com.evsatro.cloudikephotos.util

/**
 * Only the parts before and after the first ? are used. For example, a?jwt=x&b=1 gives a?b=1, and
 * a?jwt=x gives a? with the question mark kept.
 */
fun String.removeJwtParam(): String {
    val splitUrl = split('?')
    var cleanUrl = splitUrl[0]
    if (splitUrl.size > 1) {
        cleanUrl += '?'
        val params = splitUrl[1]
        for (param in params.split("&")) {
            val splitParam = param.split("=")
            val paramName = splitParam[0]
            if (paramName != "jwt") {
                // Adds & only between kept parameters, so dropping the first parameter leaves no
                // leading &.
                if (cleanUrl.last() != '?') {
                    cleanUrl += '&'
                }
                cleanUrl += param
            }
        }
    }
    return cleanUrl
}
