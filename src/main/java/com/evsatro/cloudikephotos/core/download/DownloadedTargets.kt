/*
 * Sealed root for the lists of downloaded targets that DownloadStatus counts.
 */
package com.evsatro.cloudikephotos.core.download

sealed class DownloadedTargets
