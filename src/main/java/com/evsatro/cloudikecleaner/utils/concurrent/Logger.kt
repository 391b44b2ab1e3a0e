/*
 * Contract for tagged logging at info, error and debug levels.
 */
package com.evsatro.cloudikecleaner.utils.concurrent

interface Logger {
    fun info(tag: String, message: String)
    fun error(tag: String, message: String, throwable: Throwable)
    fun debug(tag: String, message: String)
}
