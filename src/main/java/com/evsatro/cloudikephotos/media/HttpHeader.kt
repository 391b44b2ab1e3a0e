package com.evsatro.cloudikephotos.media

/** A host pattern and the certificate pins that the photos client pins it to. */
data class HttpHeader(val pattern: String, val pins: List<String>)
