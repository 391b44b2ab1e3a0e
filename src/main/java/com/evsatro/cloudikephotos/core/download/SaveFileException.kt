/*
 * IOException with a message, thrown when creating a destination document fails.
 */
package com.evsatro.cloudikephotos.core.download

import java.io.IOException

class SaveFileException(message: String) : IOException(message)
