/*
 * Builds the RestApi client. It takes an OkHttp client builder from FileManager and adds a BASIC
 * logging interceptor that sends each line to the default logger under the FsOperations tag. A
 * Retrofit builder from FileManager then uses that client to create the RestApi implementation.
 * Each invoke builds a new client.
 */
package com.evsatro.cloudikefiles.core.operation

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.rest.RestApi
import com.evsatro.logging.Logger
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Because it implements the function type, the object itself can be passed where an initializer
 * lambda is expected, as in a by-lazy delegate.
 */
internal object EvsatroServiceFactory : () -> RestApi {
    override fun invoke(): RestApi {
        return createService()
    }

    private fun createService(): RestApi {
        // BASIC level logs only request lines and response codes as verbose messages.
        val logger = HttpLoggingInterceptor(::logMessage)
            .setLevel(HttpLoggingInterceptor.Level.BASIC)

        val okHttpClient = FileManager.instance.createOkHttpClientBuilder()
                .addInterceptor(logger)
                .build()

        return FileManager.instance.createRetrofitBuilder()
                .client(okHttpClient)
                .build()
                .create(RestApi::class.java)
    }

    private fun logMessage(message: String) {
        Logger.getDefaultLogger().verbose("FsOperations", message)
    }
}
