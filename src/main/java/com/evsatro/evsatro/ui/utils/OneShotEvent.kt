/*
 * Wraps content that getContentIfNotHandled hands out once and then returns as null, while
 * peekContent still returns it until clearContent runs.
 */
package com.evsatro.evsatro.ui.utils

open class OneShotEvent<T>(private var content: T?) {

    private var handled = false

    fun getContentIfNotHandled(): T? {
        return if (handled) {
            null
        } else {
            handled = true
            content
        }
    }

    fun peekContent(): T? {
        return content
    }

    fun clearContent() {
        content = null
    }
}
