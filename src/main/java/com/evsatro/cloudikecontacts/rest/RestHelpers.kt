/*
 * Adds RxJava Single helpers for REST calls: retrying failures with growing delays, turning HTTP
 * and SSL errors into the app's own exceptions, and blocking for a result without wrapper
 * exceptions. Retries stop early on 4xx responses and on the errors that isNonRetryable lists.
 */
package com.evsatro.cloudikecontacts.rest

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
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

import kotlin.Pair

import org.reactivestreams.Publisher

import retrofit2.HttpException

/**
 * Holds the delay before each retry. Its size sets the retry limit, so there are four retries and
 * five attempts in all.
 */
private val RETRY_DELAYS_SECONDS = listOf(1L, 4L, 7L, 10L)
private val RETRIES_LIMIT = RETRY_DELAYS_SECONDS.size
private val CLIENT_ERROR_RANGE = 400..499

internal fun <T> Single<T>.withRetry(): Single<T> {
    return retryWhenFailed()
}

internal fun <T> Single<T>.retryWhenFailed(): Single<T> {
    return retryWhen(::retryWithDelay)
}

private fun retryWithDelay(attempts: Flowable<Throwable>): Publisher<*> {
    // Each failure is paired with its attempt index, 0 to 4. Indexes 0 to 3 wait 1, 4, 7 or 10
    // seconds and resubscribe when the timer fires. Index 4, any 4xx HttpException or a
    // non-retryable error ends the chain with that error.
    return attempts
        .zipWith(Flowable.range(0, RETRIES_LIMIT + 1), BiFunction { throwable: Throwable, attempt: Int -> Pair(throwable, attempt) })
        .flatMap { (throwable, attempt) ->
            if (attempt >= RETRIES_LIMIT || throwable is HttpException &&  throwable.code() in CLIENT_ERROR_RANGE) {
                Logger.getDefaultLogger().debug("CnRestHelper", "Break retry", throwable)
                Flowable.error<Long>(throwable)
            } else {
                if (!isNonRetryable(throwable)) {
                    val delay = RETRY_DELAYS_SECONDS[attempt]
                    Logger.getDefaultLogger().debug("CnRestHelper", "Delay retry by $delay second(s)")
                    Flowable.timer(delay, TimeUnit.SECONDS)
                } else {
                    Logger.getDefaultLogger().debug("CnRestHelper", "Break retry", throwable)
                    Flowable.error<Long>(throwable)
                }
            }
        }
}

/**
 * blockingGet wraps checked exceptions in a RuntimeException, and this rethrows the cause, so an
 * IOException reaches the caller as itself. Any RuntimeException that has a cause is unwrapped the
 * same way.
 */
fun <T> Single<T>.blockingGetUnwrap(): T {
    try {
        return blockingGet()
    } catch (t: Throwable) {
        if (t !is RuntimeException) throw t
        val source = t.cause
        if (source == null) throw t
        throw source
    }
}

/**
 * Maps 401 to UnauthorizedException and 402 to QuotaExceededException. An unverified peer, or a
 * handshake that failed on a certificate error, becomes SSLPinningException. All other errors pass
 * through unchanged.
 */
fun <R> Single<R>.mapHttpErrors(): Single<R> {
    return onErrorResumeNext {
        if (it is HttpException) {
            val ex = it
            when (ex.code()) {
                401 -> Single.error(UnauthorizedException(ex))
                402 -> Single.error(QuotaExceededException(ex))
                else -> Single.error(it)
            }
        } else if (it is SSLPeerUnverifiedException) {
            Single.error(SSLPinningException(it))
        } else if (it is SSLHandshakeException  && it.cause is CertificateException) {
            Single.error(SSLPinningException(it))
        } else {
            Single.error(it)
        }
    }
}

private fun isNonRetryable(e: Throwable): Boolean {
    return (e is DeviceInRoamingException)
        || (e is SSLPeerUnverifiedException)
        || (e is SSLHandshakeException && e.cause is CertificateException)
        || (e is SSLPinningException)
        || (e is UnauthorizedException)
        || (e is QuotaExceededException)
}
