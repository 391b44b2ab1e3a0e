/*
 * Wraps a nullable value in a non-null data class, with equality and hashCode taken from the
 * value.
 */
package com.evsatro.cloudikephotos.util

data class Optional<M>(val value: M?)
