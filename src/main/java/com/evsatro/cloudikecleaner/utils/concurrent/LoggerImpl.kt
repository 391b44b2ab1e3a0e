/*
 * Forwards each call to the logging library's default logger. It prefixes every tag with Cln, so
 * tag "Scan" is logged as "ClnScan".
 */
package com.evsatro.cloudikecleaner.utils.concurrent

import javax.inject.Inject

class LoggerImpl @Inject constructor() : Logger {
    override fun info(tag: String, message: String) {
        com.evsatro.logging.Logger.getDefaultLogger().info("Cln$tag", message)
    }

    override fun error(tag: String, message: String, throwable: Throwable) {
        com.evsatro.logging.Logger.getDefaultLogger()
            .error("Cln$tag", message, throwable)
    }

    override fun debug(tag: String, message: String) {
        com.evsatro.logging.Logger.getDefaultLogger()
            .debug("Cln$tag", message)
    }

    companion object
}
