/*
 * Throws DeviceInRoamingException before a request proceeds when the device is roaming and the
 * upload config disallows roaming uploads; otherwise the request passes on unchanged.
 */
package com.evsatro.cloudikephotos.media

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.UploadConfig
import com.evsatro.cloudikephotos.util.NetworkStateMonitor
import okhttp3.Interceptor
import okhttp3.Response

class RoamingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // If configSubject has no value yet, !! throws NullPointerException here.
        val uploadConfig: UploadConfig = PhotoManager.uploadManager.configSubject.value!!
        val networkState = NetworkStateMonitor.currentState
        if (!uploadConfig.isRoamingUploadEnabled && networkState.isRoaming) {
            throw DeviceInRoamingException()
        }
        return chain.proceed(chain.request())
    }
}
