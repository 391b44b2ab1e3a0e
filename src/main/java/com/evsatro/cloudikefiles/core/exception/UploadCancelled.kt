/*
 * Signals a cancelled upload and carries no data of its own.
 */
package com.evsatro.cloudikefiles.core.exception

class UploadCancelled : Exception()
