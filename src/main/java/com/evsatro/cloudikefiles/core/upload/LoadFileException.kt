/*
 * Wraps any Throwable as the cause of an IOException.
 */
package com.evsatro.cloudikefiles.core.upload

import java.io.IOException

class LoadFileException(cause: Throwable) : IOException(cause)
