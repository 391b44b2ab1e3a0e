/*
 * Wraps a Retrofit HttpException, using the failed request's URL as message and requestUrl; a null
 * at any step gives null.
 */
package com.evsatro.cloudikephotos.core

import retrofit2.HttpException

class UnauthorizedException(e: HttpException?) : java.lang.Exception( e?.response()?.raw()?.request()?.url()?.toString(), e) {
    val requestUrl = e?.response()?.raw()?.request()?.url()?.toString()
}
