/*
 * Defines an IOException subtype that must be created with a message.
 */
package com.evsatro.cloudikephotos.core.upload

import java.io.IOException

class FatalAccessError(message: String) : IOException(message)
