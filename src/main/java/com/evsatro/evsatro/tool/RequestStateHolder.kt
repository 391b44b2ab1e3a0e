/*
 * Holds a request's state as a StateFlow that starts INACTIVE. Subclasses write it through
 * mutableState, and observers get only the read-only state. The lifecycle hooks do nothing unless
 * overridden.
 */
package com.evsatro.evsatro.tool

import android.app.Activity
import com.evsatro.evsatro.ui.utils.RequestState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class RequestStateHolder {
    private val _state: MutableStateFlow<RequestState> = MutableStateFlow(RequestState.INACTIVE)
    protected val mutableState: MutableStateFlow<RequestState>
        get() = _state
    val state: StateFlow<RequestState> = _state.asStateFlow()

    open fun attach(activity: Activity) {}
    open fun start() {}
    open fun stop() {}
    open fun release() {}
}
