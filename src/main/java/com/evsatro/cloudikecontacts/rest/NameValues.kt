package com.evsatro.cloudikecontacts.rest

/**
 * A host name with its certificate pins.
 */
data class NameValues(val name: String, val values: List<String>)
