package com.evsatro.cloudikecontacts.config

interface Logger {
  /**
   * Logging interface, to catch information messages
   */
  fun info(tag: String, message: String)

  fun debug(tag: String, message: String)

  /**
   * Error logging always requires a Throwable, since there is no overload without one.
   */
  fun error(tag: String, message: String, e: Throwable)

}
