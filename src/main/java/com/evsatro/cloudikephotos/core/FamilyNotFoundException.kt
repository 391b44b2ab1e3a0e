/*
 * IllegalStateException subclass whose optional message defaults to null.
 */
package com.evsatro.cloudikephotos.core

class FamilyNotFoundException(message: String? = null) : IllegalStateException(message)
