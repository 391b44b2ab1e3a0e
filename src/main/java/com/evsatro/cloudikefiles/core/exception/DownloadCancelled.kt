/*
 * Signals a cancelled download, carrying the FileItem being downloaded.
 */
package com.evsatro.cloudikefiles.core.exception

import com.evsatro.cloudikefiles.core.dto.FileItem

class DownloadCancelled(
    val fileItem: FileItem,
) : Exception()
