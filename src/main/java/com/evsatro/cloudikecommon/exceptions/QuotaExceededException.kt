/*
 * An IOException subtype built either empty or from a Retrofit HttpException, whose request URL,
 * if any, becomes message and detail.
 */
package com.evsatro.cloudikecommon.exceptions

import java.io.IOException

import retrofit2.HttpException

class QuotaExceededException : IOException {
    private val detail: String?

    constructor() {
        detail = null
    }

    constructor(cause: HttpException) : super(cause.response()?.raw()?.request()?.url()?.toString(), cause) {
        detail = cause.response()?.raw()?.request()?.url()?.toString()
    }
}
