package com.evsatro.evsatro.ui.utils

import androidx.lifecycle.Observer

class EventObserver<T: ConsumableValue<*>>(val wrappedObserver: Observer<in T>): Observer<T> {

    private var pending: Boolean = false

    // Forwards a value only once after it was set and only if it has not been handled yet
    override fun onChanged(t: T) {
        // pending is cleared on delivery, so LiveData re-dispatching the same value when the owner
        // becomes active again is ignored.
        if (pending && (t == null || !t.isHandled())) {
            pending = false
            wrappedObserver.onChanged(t)
        }
    }

    fun markPending() {
        pending = true
    }
}
