/*
 * IOException that wraps the underlying cause of a network connection failure.
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

class NetworkConnectionError(cause: Throwable) : IOException(cause)
