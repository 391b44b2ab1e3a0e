/*
 * Exception with neither message nor cause; only its type carries meaning.
 */
package com.evsatro.cloudikefiles.core.exception

class Unauthorized : Exception()
