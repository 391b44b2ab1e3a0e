/*
 * Defines an Exception subtype that must be created with a message.
 */
package com.evsatro.cloudikephotos.core.upload

class UploadError(message: String) : Exception(message)
