/*
 * Turns low-level failures into the library's own exception types and decides which failures are
 * fatal. mapError wraps HTTP 401 as UnauthorizedException, 402 as QuotaExceededException, and
 * certificate problems during TLS as SSLPinningException. isFatalError accepts both these mapped
 * types and the raw SSL exceptions, so it gives the same answer before or after mapping.
 */
package com.evsatro.cloudikecleaner.utils

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import retrofit2.HttpException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

private val retryCodes = listOf(1L, 4L, 7L, 10L)
private val retryCodeCount = retryCodes.size
private val clientErrorRange = 400..499

internal fun Throwable.isFatalError() = this is DeviceInRoamingException ||
        this is SSLPinningException ||
        this is SSLPeerUnverifiedException ||
        this is SSLHandshakeException && this.cause is CertificateException ||
        this is UnauthorizedException ||
        this is QuotaExceededException

fun Throwable.mapError(): Throwable = when {
    this is HttpException -> {
        when (code()) {
            401 -> UnauthorizedException(this)
            402 -> QuotaExceededException(this)
            else -> this
        }
    }
    this is SSLPeerUnverifiedException -> SSLPinningException(this)
    // A handshake failure counts as pinning only when its cause is a certificate error. Other
    // handshake failures, like HTTP codes other than 401 and 402, pass through unchanged.
    this is SSLHandshakeException && this.cause is CertificateException -> SSLPinningException(this)
    else -> this
}
