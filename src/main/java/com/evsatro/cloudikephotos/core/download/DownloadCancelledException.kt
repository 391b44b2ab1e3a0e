/*
 * Exception with no message that marks a download as cancelled.
 */
package com.evsatro.cloudikephotos.core.download

internal class DownloadCancelledException : Exception()
