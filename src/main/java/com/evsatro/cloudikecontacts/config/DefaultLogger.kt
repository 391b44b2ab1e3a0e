/*
 * Injectable Logger implementation that forwards every info, debug and error call, unchanged, to
 * the default logger from the com.evsatro.logging package.
 */
package com.evsatro.cloudikecontacts.config

import javax.inject.Inject

class DefaultLogger @Inject constructor() : Logger {

  override fun info(tag: String, message: String) {
    com.evsatro.logging.Logger.getDefaultLogger().info(tag, message)
  }

  override fun debug(tag: String, message: String) {
    com.evsatro.logging.Logger.getDefaultLogger().debug(tag, message)
  }

  override fun error(tag: String, message: String, e: Throwable) {
    com.evsatro.logging.Logger.getDefaultLogger().error(tag, message, e)
  }
}
