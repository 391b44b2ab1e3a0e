package com.evsatro.evsatro.tool

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File

/**
 * The file a shared Uri stands for: the file itself for a file Uri, otherwise a File named after
 * the document's display name (null when the provider gives none).
 */
fun getFileFromUri(context: Context?, uri: Uri): File? =
    if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path?.let { File(it) }
    else context?.let { DocumentFile.fromSingleUri(it, uri)?.name }?.let { File(it) }
