/*
 * Defines an IOException subtype that carries no message and no cause.
 */
package com.evsatro.cloudikephotos.core.upload

import java.io.IOException

class NullStreamException : IOException()
