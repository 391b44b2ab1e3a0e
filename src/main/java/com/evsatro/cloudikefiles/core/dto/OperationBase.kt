/*
 * Sealed serializable base that gives every operation record a mutable completion flag and an
 * error.
 */
package com.evsatro.cloudikefiles.core.dto

import java.io.Serializable

sealed class OperationBase : Serializable {
    var isDone = false
    var error: Throwable? = null
}
