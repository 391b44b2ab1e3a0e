package com.evsatro.cloudikefiles.rest

/** A certificate pin entry passed to FileManager.prepare: the host pattern and its pins. */
class HttpHeader(val name: String, val values: List<String>)
