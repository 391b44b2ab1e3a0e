/*
 * IOException for too little storage; requiredBytes is public, availableBytes private.
 */
package com.evsatro.cloudikefiles.core.exception

import java.io.IOException

class NotEnoughSpaceException(
    message: String,
    val requiredBytes: Long,
    private val availableBytes: Long,
) : IOException(message)
