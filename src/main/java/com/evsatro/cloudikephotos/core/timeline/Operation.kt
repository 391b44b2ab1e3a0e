/*
 * Sealed base type, so a when over operations can cover every subclass.
 */
package com.evsatro.cloudikephotos.core.timeline

sealed class Operation
