/*
 * Carries a possibly null value with a load state: ready, loading or success with an optional tag,
 * or failure with its error.
 */
package com.evsatro.evsatro.ui.utils

sealed class Resource<out T : Any?>(val value: T?) {

    class Ready<out R : Any?>(value: R?) : Resource<R>(value)

    class Loading<out R : Any?>(value: R?, val tag: Any?) : Resource<R>(value)

    class Success<out R : Any?>(value: R?, val tag: Any?) : Resource<R>(value)

    class Failure<out R : Any?>(value: R?, val error: Throwable?) : Resource<R>(value)
}
