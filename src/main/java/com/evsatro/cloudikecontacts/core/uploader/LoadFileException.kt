/*
 * Wraps an I/O failure met while reading an upload file in its own IOException subtype.
 */
package com.evsatro.cloudikecontacts.core.uploader

import java.io.IOException

class LoadFileException(cause: Throwable) : IOException(cause)
