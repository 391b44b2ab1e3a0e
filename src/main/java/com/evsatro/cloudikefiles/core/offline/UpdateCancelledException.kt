/*
 * Declares an exception type with no message, cause or members.
 */
package com.evsatro.cloudikefiles.core.offline

class UpdateCancelledException : Exception()
