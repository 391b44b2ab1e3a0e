/*
 * Wraps a value that reads as null once it is flagged handled; reading never sets the flag, so
 * callers must call setHandled themselves.
 */
package com.evsatro.evsatro.ui.utils

open class ConsumableValue<T>(private val value: T?) {

    private var handled = false

    fun setHandled(state: Boolean) {
        handled = state
    }

    fun isHandled(): Boolean {
        return handled
    }

    fun getValueIfNotHandled(): T? {
        return if (handled) {
            /** Value is handled **/
            null
        } else {
            value
        }
    }
}
