/*
 * Defines an IOException subtype built either from a message or from a cause.
 */
package com.evsatro.cloudikephotos.core.upload

import java.io.IOException

class LoadFileException: IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
