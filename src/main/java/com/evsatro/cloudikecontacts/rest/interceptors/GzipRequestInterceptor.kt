/*
 * Gzips each outgoing request body that has no Content-Encoding yet and sets that header to gzip.
 * Requests without a body, or already encoded, go through untouched.
 */
package com.evsatro.cloudikecontacts.rest.interceptors

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink
import okio.GzipSink
import okio.Okio

internal class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        if (originalRequest.body() == null || !originalRequest.header("Content-Encoding").isNullOrEmpty()) {
            return chain.proceed(originalRequest)
        }
        val compressedRequest = originalRequest.newBuilder()
            .header("Content-Encoding", "gzip")
            .method(originalRequest.method(), compressBody(originalRequest.body()!!))
            .build()
        return chain.proceed(compressedRequest)
    }

    private fun compressBody(body: RequestBody): RequestBody {
        return GzipRequestBody(body)
    }

    private class GzipRequestBody(private val body: RequestBody) : RequestBody() {

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun contentLength(): Long {
            // The compressed size is not known until the body is written, so -1 makes OkHttp send
            // the body chunked.
            return -1
        }

        @Throws(IOException::class)
        override fun writeTo(sink: BufferedSink) {
            val gzipSink = Okio.buffer(GzipSink(sink))
            body.writeTo(gzipSink)
            // Closing finishes the gzip stream by writing its trailer; without it the server gets
            // a truncated body.
            gzipSink.close()
        }
    }
}
