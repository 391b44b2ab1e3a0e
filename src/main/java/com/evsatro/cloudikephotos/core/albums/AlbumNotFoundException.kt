/*
 * Signals a missing album, with the id quoted in the message.
 */
package com.evsatro.cloudikephotos.core.albums

class AlbumNotFoundException(private val albumId: String) : Exception("Album not found: '$albumId'")
