package com.evsatro.cloudikecontacts.core.tools

/**
 * "  " becomes null and " a " becomes "a".
 */
internal fun String.trimToNull(): String? = trim().ifEmpty { null }

// Runs the block only for a non-null list that has elements.
internal fun <T> List<T>?.ifNotEmpty(block: (list: List<T>) -> Unit) {
    // isNullOrEmpty returning false smart-casts this to a non-null list.
    if (!isNullOrEmpty()) block(this)
}
