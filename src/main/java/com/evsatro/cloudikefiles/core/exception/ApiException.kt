/*
 * Exception type holding a private string s and a response field.
 */
package com.evsatro.cloudikefiles.core.exception

import retrofit2.Response

class ApiException(private val s: String) : Exception() {
    private val response: Response<*>? = null
}
