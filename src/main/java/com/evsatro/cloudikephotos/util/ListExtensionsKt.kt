/*
 * Adds a non-null element and returns the result of add, while a null is skipped and gives false.
 */
package com.evsatro.cloudikephotos.util

fun <T : Any> MutableList<T>.addIfNotNull(o: T?): Boolean = if (o == null) {
    false
} else {
    add(o)
}
