/*
 * Runs one load at a time and reports its stages as single-use events on state. load disposes the
 * earlier work, records the value as current and posts the in-progress event before the subclass
 * starts new work in createDisposable. Subclasses report the end of the work with postSuccess or
 * postError, both of which clear the current value. retry uses that value to post a ready event.
 */
package com.evsatro.evsatro.ui.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable

abstract class ResourceLiveData<T> {

    private var disposable: Disposable? = null
    private val mutableState = MutableLiveData<OneShotEvent<Resource<T>>>()
    val state: LiveData<OneShotEvent<Resource<T>>> = mutableState

    private var currentValue: T? = null

    abstract fun createDisposable(value: T): Disposable

    fun load(value: T) {
        // Disposing the previous subscription first stops its results from arriving after the new
        // load starts.
        disposable?.dispose()
        try {
            postInProgress(value)
            disposable = createDisposable(value)
        } catch (e: Throwable) {
            // If createDisposable throws, the failure is posted and disposable still points at the
            // old, already disposed work.
            postError(value, e)
        }
    }

    // Returns null when no value is currently in progress
    fun retry(): Unit? {
        // currentValue is set only between postInProgress and a finishing post. postStarted also
        // clears it, so a second retry in a row returns null.
        val value = currentValue ?: return null
        postStarted(value)
        return Unit
    }

    protected open fun postStarted(value: T) {
        disposable?.dispose()
        mutableState.postValue(OneShotEvent(Resource.Ready(value)))
        currentValue = null
    }

    protected fun postInProgress(value: T, message: Any? = null) {
        currentValue = value
        mutableState.postValue(OneShotEvent(Resource.Success(value, message)))
    }

    protected fun postSuccess(value: T, message: Any? = null) {
        currentValue = null
        mutableState.postValue(OneShotEvent(Resource.Loading(value, message)))
    }

    protected fun postError(value: T, throwable: Throwable) {
        currentValue = null
        mutableState.postValue(OneShotEvent(Resource.Failure(value, throwable)))
    }
}
