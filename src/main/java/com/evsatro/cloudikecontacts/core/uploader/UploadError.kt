/*
 * Signals a failed upload; it carries no message or cause.
 */
package com.evsatro.cloudikecontacts.core.uploader

class UploadError(): Exception()
