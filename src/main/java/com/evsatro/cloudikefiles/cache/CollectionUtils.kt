/*
 * Adds only non-null items to a list, and detects when exactly one of two values is null.
 */
package com.evsatro.cloudikefiles.cache

fun <T: Any> MutableList<T>.addNonNull(item: T?): Boolean =
    if (item == null) false
    else add(item)

fun <T> isNullMismatch(a: T?, b: T?): Boolean =
    (a != null) && (b == null) || (a == null ) && (b != null)
