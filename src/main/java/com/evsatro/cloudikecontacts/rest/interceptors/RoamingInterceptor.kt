/*
 * Fails each request with DeviceInRoamingException before it is sent, when the device is roaming
 * and ContactManager's auto backup flag is off. isNonRetryable lists that exception, so withRetry
 * does not retry it.
 */
package com.evsatro.cloudikecontacts.rest.interceptors

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.support.isRoaming

import okhttp3.Interceptor
import okhttp3.Response

@Suppress("unused")
internal class RoamingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!ContactManager.isAutoBackupEnabled && isRoaming) {
            throw DeviceInRoamingException()
        }
        val original = chain.request()
        return chain.proceed(original)
    }

}
