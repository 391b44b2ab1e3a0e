/*
 * An Exception subclass that carries no message or cause.
 */
package com.evsatro.cloudikefiles.core.upload

class UploadCancelledException : Exception()
