/*
 * Defines an Exception subtype that carries no message and no cause.
 */
package com.evsatro.cloudikephotos.core.upload

class ChecksumCalculationCancelledException: Exception()
