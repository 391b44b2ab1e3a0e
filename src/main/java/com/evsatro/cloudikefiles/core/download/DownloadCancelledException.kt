/*
 * Thrown to signal a cancelled download. It carries no message.
 */
package com.evsatro.cloudikefiles.core.download

class DownloadCancelledException : Exception()
