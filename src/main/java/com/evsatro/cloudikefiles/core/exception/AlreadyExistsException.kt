/*
 * IOException for a path that already exists, keeping filePath privately.
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

class AlreadyExistsException(
    message: String, cause: Throwable,
    private val filePath: String
) : IOException(message, cause)
