/*
 * Bare Exception subclass with no message or cause, so only its type tells callers what failed.
 */
package com.evsatro.cloudikephotos.core.timeline

class PhotoNotFoundException : Exception()
