/*
 * Exception for a missing family; its message is optional and may be null.
 */
package com.evsatro.cloudikephotos.core.family

class FamilyNotFoundException(message: String? = null) : IllegalStateException(message)
