/*
 * Groups activity result contracts for viewing a document, picking documents or a document tree,
 * asking for all-files access and running the PIN screen. Each contract builds its Intent in
 * createIntent and turns the returned code and Intent into a value in parseResult. The companion
 * IntentUris gathers returned URIs from both the data field and the clip data, and the view and
 * multi-pick contracts read results through it. Non-OK results become null, an empty list or
 * false.
 */
package com.evsatro.evsatro.ui.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import com.evsatro.evsatro.tool.hasStorageAccess
import com.evsatro.evsatro.ui.more.security.PinActivity
import com.evsatro.evsatro.ui.more.security.PinMode

class FileContracts {

    class ViewDocumentContract : ActivityResultContract<Uri?, Uri?>() {
        override fun createIntent(context: Context, input: Uri?): Intent {
            return Intent(Intent.ACTION_VIEW).apply {
                // A null input leaves both the data and the type null.
                setDataAndType(input, input?.getMimeType())
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Both read and write grants go to the app that handles the view.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            if (intent == null || resultCode != Activity.RESULT_OK) {
                return null
            }
            // first() throws on an empty list, and runCatching turns that into a null result.
            return runCatching { IntentUris.getUris(intent).first() }.getOrNull()
        }
    }

    class OpenMultipleDocumentsContract : ActivityResultContract<String, List<@JvmSuppressWildcards Uri>>() {
        override fun createIntent(context: Context, type: String): Intent {
            // EXTRA_ALLOW_MULTIPLE lets the picker return several URIs in clip data, which is why
            // parseResult goes through getUris. The string extras are raw keys that only a picker
            // that knows them will act on.
            return Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                .putExtra("android.content.extra.FANCY", true)
                .putExtra("android.content.extra.SHOW_FILESIZE", true)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
            if (intent == null || resultCode != Activity.RESULT_OK) {
                // A cancelled pick gives an empty list, not null.
                return listOf()
            }
            return IntentUris.getUris(intent)
        }

        override fun getSynchronousResult(
            context: Context,
            type: String,
        ): SynchronousResult<List<Uri>>? {
            // Returning null means the picker is always launched, with no result served straight
            // away.
            return null
        }
    }

    class OpenDocumentTreeContract : ActivityResultContract<Uri?, Uri?>() {
        override fun createIntent(context: Context, input: Uri?): Intent {
            return Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .putExtra("android.content.extra.SHOW_ADVANCED", true)
                .putExtra("android.content.extra.FANCY", true)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION).apply {
                    // EXTRA_INITIAL_URI exists only from API 26. On older releases the picker
                    // opens at its own starting place.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        putExtra(
                            DocumentsContract.EXTRA_INITIAL_URI,
                            input
                                ?: Uri.parse("content://com.android.externalstorage.documents/document/primary:Download")
                        )
                    }
                }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return when {
                // The tree URI is read only from intent.data; clip data is ignored here.
                intent == null || resultCode != Activity.RESULT_OK -> null
                else -> intent.data
            }
        }

        override fun getSynchronousResult(
            context: Context,
            input: Uri?,
        ): SynchronousResult<Uri?>? {
            return null
        }
    }

    class ManageAllFilesContract : ActivityResultContract<Unit, Boolean>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            // check throws IllegalStateException below API 30, so callers must gate the launch on
            // the version.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:com.vestel.cloud")
            )
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // The result code is ignored. The outcome is whatever hasStorageAccess reports once
            // control returns from the settings screen.
            return hasStorageAccess()
        }
    }

    class PinContract : ActivityResultContract<PinMode, Boolean>() {
        override fun createIntent(context: Context, input: PinMode): Intent {
            return Intent(context, PinActivity::class.java).apply {
                // The mode travels under the key pin_mode, so PinActivity has to read it with the
                // same key.
                putExtra("pin_mode", input)
            }
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // Any other code, including a cancel, counts as false.
            return resultCode == Activity.RESULT_OK
        }
    }

    companion object IntentUris {
        fun getUris(intent: Intent): List<Uri> {
            // mutableSetOf keeps insertion order and drops duplicates. A URI found in both data
            // and clip data appears once, and the data URI comes first.
            val paths = mutableSetOf<Uri>()
            if (intent.data != null) {
                paths.add(intent.data!!)
            }
            val clipData = intent.clipData
            if (clipData == null && paths.isEmpty()) {
                return listOf()
            }
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    // Clip items may hold text with no URI; those items are skipped.
                    val uri = clipData.getItemAt(i).uri
                    if (null != uri) {
                        paths.add(uri)
                    }
                }
            }
            return ArrayList(paths)
        }
    }
}
