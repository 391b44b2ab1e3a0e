/*
 * Names where an upload comes from: a list of local files, a remote source, or nothing.
 */
package com.evsatro.evsatro.ui.files.utils

import java.io.File

sealed class UploadSource {
    class LocalFiles(val localFiles: List<File>) : UploadSource()
    object Remote : UploadSource()
    object Empty : UploadSource()
}
