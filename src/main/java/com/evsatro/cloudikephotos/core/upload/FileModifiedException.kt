/*
 * Defines an Exception subtype whose message is optional and defaults to null.
 */
package com.evsatro.cloudikephotos.core.upload

class FileModifiedException(message: String? = null): Exception(message)
