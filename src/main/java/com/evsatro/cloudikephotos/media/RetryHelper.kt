/*
 * Extension functions that add retry, error mapping and a blocking wait to RxJava Single calls.
 * withRetry and retryOnError resubscribe the source through retryWhen, where delayedRetry pairs
 * each failure with its attempt index and then either waits or passes the error on. mapRestErrors
 * turns HTTP and TLS failures into the app's own exception types, which isNonRetryable then treats
 * as final. awaitResult blocks the calling thread until the value or the error arrives.
 */
package com.evsatro.cloudikephotos.remote

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Single
import org.reactivestreams.Publisher
import retrofit2.HttpException
import java.net.HttpURLConnection
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Seconds to wait before retries one to four. The list size also caps the number of retries, so a
 * fifth failure ends the chain.
 */
private val retryDelays = listOf(1L, 4L, 7L, 10L)
private val retryDelayCount = retryDelays.size
/**
 * HTTP status codes treated as client errors, which are never retried.
 */
private val clientErrorRange = 400..499

/**
 * Behaves exactly like retryOnError.
 */
fun <T> Single<T>.withRetry(): Single<T> {
    return this.retryOnError()
}

fun <T> Single<T>.retryOnError(): Single<T> {
    return retryWhen(::delayedRetry)
}

// Retries after growing delays; client errors, pinning, auth and quota errors stop retrying at once.
private fun delayedRetry(attempts: Flowable<Throwable>): Publisher<Long> {
    // The range emits 0 to retryDelayCount, so the zip pairs the first five failures with indexes
    // 0 to 4. For example, failure three gets index 2 and waits 7 seconds, and failure five gets
    // index 4 and is rethrown.
    return attempts
        .zipWith(Flowable.range(0, retryDelayCount + 1), { throwable, index -> throwable to index })
        .flatMap { (throwable, index) ->
            if (index < retryDelayCount) {
                // A raw 401 or 402 HttpException stops here too, even when mapRestErrors has not
                // yet wrapped it.
                if ((throwable is HttpException) && throwable.code() in clientErrorRange) {
                    Logger.getDefaultLogger().debug("PhRestHelper", "Break retry", throwable)
                    Flowable.error(throwable)
                } else if (!throwable.isNonRetryable()) {
                    val delay = retryDelays[index]
                    Logger.getDefaultLogger().debug("PhRestHelper", "Delay retry by $delay second(s)")
                    // The timer's single emission makes retryWhen resubscribe to the source
                    // Single.
                    Flowable.timer(delay, TimeUnit.SECONDS)
                } else {
                    Logger.getDefaultLogger().debug("PhRestHelper", "Break retry", throwable)
                    Flowable.error(throwable)
                }
            } else {
                Logger.getDefaultLogger().debug("PhRestHelper", "Break retry", throwable)
                Flowable.error(throwable)
            }
        }
}

/**
 * Only 401 and 402 are translated; other HTTP codes and other errors pass through unchanged. A
 * handshake failure counts as a pinning error only when its cause is a CertificateException.
 */
fun <T> Single<T>.mapRestErrors(): Single<T> {
    return onErrorResumeNext {
        when (it) {
            is HttpException -> when (it.code()) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> Single.error(UnauthorizedException(it))
                HttpURLConnection.HTTP_PAYMENT_REQUIRED -> Single.error(QuotaExceededException(it))
                else -> Single.error(it)
            }
            is SSLPeerUnverifiedException -> Single.error(SSLPinningException(it))
            is SSLHandshakeException -> when (it.cause) {
                is CertificateException -> Single.error(SSLPinningException(it))
                else -> Single.error(it)
            }
            else -> Single.error(it)
        }
    }
}

// blockingGet wraps checked exceptions in a RuntimeException; rethrow the original cause.
fun <T> Single<T>.awaitResult(): T {
    return try {
        this.blockingGet()
    } catch (tr: Throwable) {
        if (tr is RuntimeException)
            // A RuntimeException without a cause is rethrown as is. Any other RuntimeException is
            // replaced by its cause.
            throw tr.cause ?: tr
        else throw tr
    }
}

/**
 * Repeats the TLS checks in mapRestErrors, so a failure is final whether or not it has been
 * translated yet.
 */
private fun Throwable.isNonRetryable(): Boolean = when (this) {
    is SSLPeerUnverifiedException -> true
    is SSLHandshakeException -> (cause is CertificateException)
    is SSLPinningException,
    is UnauthorizedException,
    is QuotaExceededException -> true
    else -> false
}
