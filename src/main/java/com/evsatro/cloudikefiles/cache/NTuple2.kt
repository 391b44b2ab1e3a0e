/*
 * Immutable pair of two covariant values, with data-class equality and copy.
 */
package com.evsatro.cloudikefiles.cache

data class NTuple2<out T1, out T2>(val t1: T1, val t2: T2)
