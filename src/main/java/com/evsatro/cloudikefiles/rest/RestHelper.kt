/*
 * Adds operators for the Singles returned by RestApi: retrying transient failures with growing
 * delays, turning HTTP and certificate errors into the app's own exception types, and blocking for
 * a result with wrapped errors unwrapped. The retry also treats the exceptions that mapHttpErrors
 * produces as final. Either order of chaining therefore never retries an auth, quota or pinning
 * failure.
 */
package com.evsatro.cloudikefiles.rest

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.logging.Logger

import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import retrofit2.HttpException

private const val LOG_TAG = "RestHelper"

/**
 * Seconds to wait before retries one to four. Its size also caps the retries at four, so one call
 * makes at most five attempts.
 */
private val retryDelays = listOf(1L, 4L, 7L, 10L)

private val maxRetries = retryDelays.size

private val clientErrorRange = 400..499

fun <T : Any> Single<T>.withRetry(): Single<T> = retryOnTransientErrors()

fun <T> Single<T>.retryOnTransientErrors(): Single<T> {
    // Each failure is paired with its index 0..4: index 0 waits 1 s, index 3 waits 10 s, and index
    // 4 ends with the error. A 4xx HttpException or a non-retryable error ends the chain at once,
    // whatever the index. The timer's emission resubscribes the source.
    return retryWhen { attempts ->
        attempts
            .zipWith(Flowable.range(0, maxRetries + 1), BiFunction { throwable: Throwable, index: Int -> throwable to index })
            .flatMap { innerFlow ->
                val (error: Throwable, retryCount: Int) = innerFlow
                when {
                    retryCount >= maxRetries -> {
                        Logger.getDefaultLogger().debug(LOG_TAG, "Break retry", error)
                        Flowable.error<Long>(error)
                    }
                    error is HttpException && error.code() in clientErrorRange -> {
                        Logger.getDefaultLogger().debug(LOG_TAG, "Break retry", error)
                        Flowable.error<Long>(error)
                    }
                    isNonRetryable(error) -> {
                        Logger.getDefaultLogger().debug(LOG_TAG, "Break retry", error)
                        Flowable.error<Long>(error)
                    }
                    else -> {
                        val delaySeconds = retryDelays[retryCount]
                        Logger.getDefaultLogger().debug(LOG_TAG, "Delay retry by $delaySeconds second(s)")
                        Flowable.timer(delaySeconds, TimeUnit.SECONDS)
                    }
                }
            }
    }
}

/**
 * Only 401 and 402 become app exceptions; other codes, e.g. 500, pass through unchanged. A
 * handshake failure counts as pinning only when a CertificateException caused it.
 */
fun <T> Single<T>.mapHttpErrors(): Single<T> = onErrorResumeNext { throwable ->
    when (throwable) {
        is HttpException -> when (throwable.code()) {
            401 -> Single.error(UnauthorizedException(throwable))
            402 -> Single.error(QuotaExceededException(throwable))
            else -> Single.error(throwable)
        }
        is SSLPeerUnverifiedException -> Single.error(SSLPinningException(throwable))
        is SSLHandshakeException -> when (throwable.cause) {
            is CertificateException -> Single.error(SSLPinningException(throwable))
            else -> Single.error(throwable)
        }
        else -> Single.error(throwable)
    }
}

/**
 * Blocks for the result; a [RuntimeException] wrapping another error is replaced by its cause.
 */
fun <T> Single<T>.blockingGetUnwrapped(): T {
    try {
        return blockingGet()
    } catch (e: Throwable) {
        // blockingGet wraps checked exceptions in a RuntimeException. Any RuntimeException with a
        // cause is replaced by that cause, e.g. a wrapped IOException surfaces as IOException. One
        // without a cause is rethrown as is.
        if (e !is RuntimeException) {
            throw e
        }
        throw e.cause ?: e
    }
}

/**
 * Mirrors the SSL cases of mapHttpErrors, so pinning failures stop retrying both before and after
 * mapping, as do the mapped auth and quota exceptions.
 */
private fun isNonRetryable(error: Throwable): Boolean =
    error is SSLPeerUnverifiedException ||
        (error is SSLHandshakeException && error.cause is CertificateException) ||
        error is SSLPinningException ||
        error is UnauthorizedException ||
        error is QuotaExceededException
