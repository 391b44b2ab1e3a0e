/*
 * Glue for the file screens. It turns stored preferences into a sort order, sends a locally opened
 * file back to its folder if it was edited, and enqueues uploads through FileManager.uploader.
 * Failures during those uploads are reported through one shared status subscription. It also
 * builds share chooser intents, reads URIs out of incoming share intents while dropping files
 * inside the app's data directory, and formats icons and description lines for file items.
 * startConfiguredUpload prepares FileManager.instance before it checks the opened file, and
 * uploadSubscription is the only mutable state.
 */
package com.evsatro.evsatro.ui.files.utils

import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Build
import android.os.storage.StorageManager
import android.webkit.MimeTypeMap
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.BackendConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.utils.contentUri
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.io.IOException

object FilesHelper {

    /**
     * Any stored value other than 1 to 4 (for example 0 or 7) falls back to name ascending with
     * directories first.
     */
    fun getSortOrder(): FileTreeBrowser.Sort {
        return when (PreferencesStore.filesSortingType) {
            1 -> FileTreeBrowser.Sort.TYPE_ASC_DIR_FIRST
            2 -> FileTreeBrowser.Sort.SIZE_DESC_DIR_FIRST
            3 -> FileTreeBrowser.Sort.MODIFIED_DESC_DIR_FIRST
            4 -> FileTreeBrowser.Sort.CREATED_DESC_DIR_FIRST
            else -> FileTreeBrowser.Sort.NAME_ASC_DIR_FIRST
        }
    }

    fun getOpenedFile(): OpenedFileInfo? {
        return PreferencesStore.getOpenedFile()
    }

    fun setOpenedFile(fileInfo: OpenedFileInfo?) {
        PreferencesStore.setOpenedFile(fileInfo)
    }

    /**
     * Returns null when no opened file is recorded and Unit after handling one, so callers can
     * tell the two cases apart. A stored lastModified that differs from the file's current
     * timestamp means the file was edited outside the app, and it is uploaded back to its stored
     * dir in UPDATE mode. The record is cleared whether the file changed, stayed the same or is
     * missing, so one edit is not uploaded twice.
     */
    fun checkOpenedFileChanged(): Unit? {
        val openedFile = getOpenedFile() ?: return null
        var file: File? = null
        if (!openedFile.absolutePath.isNullOrEmpty()) {
            // The isNullOrEmpty check above guarantees absolutePath is non-null here.
            file = File(openedFile.absolutePath!!)
        }
        if (file != null && file.exists()) {
            if (openedFile.lastModified != file.lastModified()) {
                Logger.getDefaultLogger().info(TAG, "Opened file has changed")
                val uri = file.contentUri
                // The upload needs both a content URI and a target directory. Without either, the
                // change is only logged and is then lost when the record is cleared below.
                if (uri != null && !openedFile.dir.isNullOrEmpty()) {
                    Logger.getDefaultLogger().info(TAG, "Enqueue file to upload")
                    uploadFilesFromUrisWithStatusMonitoring(listOf(uri), openedFile.dir!!, FileUploader.OverwriteMode.UPDATE)
                }
            }
        } else {
            Logger.getDefaultLogger().error(TAG, "Opened file does not exist")
        }
        setOpenedFile(null)
        return Unit
    }

    private fun showInvalidFileNameToast(e: InvalidFileNameException) {
        // All five error codes map to one message. Because this when is an expression over an enum
        // with no else, a new error code will not compile until it is listed here.
        val msgRes = when (e.errorCode) {
            InvalidFileNameException.ErrorCode.INVALID_LENGTH,
            InvalidFileNameException.ErrorCode.STARTS_WITH_SPACE,
            InvalidFileNameException.ErrorCode.ENDS_WITH_DOT,
            InvalidFileNameException.ErrorCode.ENDS_WITH_SPACE,
            InvalidFileNameException.ErrorCode.INVALID_SYMBOLS -> R.string.l_files_invalidFileNameError
        }
        Toasts.showError(
            App.getInstance().currentActivity,
            getString(msgRes),
        )
    }

    /**
     * Results are observed on the main thread because the handlers show toasts. A successful
     * enqueue can still carry per-file errors in errorList, and only the InvalidFileNameException
     * entries get a toast. Both paths end in subscribeUploadErrors, so failures during the later
     * transfer are also reported.
     */
    fun uploadFilesFromPathsWithStatusMonitoring(filePaths: List<String>, dirPath: String, overwriteMode: FileUploader.OverwriteMode) {
        FileManager.uploader.enqueueFilesFromPaths(filePaths, dirPath, overwriteMode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    App.getInstance().onOperationFailed(it, "Error enqueueing files", handle = true)
                    if (it is InvalidFileNameException) showInvalidFileNameToast(it)
                    subscribeUploadErrors()
                },
                onSuccess = { result ->
                    result.errorList.forEach { e ->
                        if (e is InvalidFileNameException) showInvalidFileNameToast(e)
                    }
                    subscribeUploadErrors()
                }
            )
    }

    /**
     * Same flow as the path variant, but it takes URIs. checkOpenedFileChanged uses it with a
     * content URI.
     */
    fun uploadFilesFromUrisWithStatusMonitoring(fileUris: List<Uri>, dirPath: String, overwriteMode: FileUploader.OverwriteMode) {
        FileManager.uploader.enqueueFilesFromUris(fileUris, dirPath, overwriteMode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    App.getInstance().onOperationFailed(it, "Error enqueueing files", handle = true)
                    if (it is InvalidFileNameException) showInvalidFileNameToast(it)
                    subscribeUploadErrors()
                },
                onSuccess = { result ->
                    result.errorList.forEach { e ->
                        if (e is InvalidFileNameException) showInvalidFileNameToast(e)
                    }
                    subscribeUploadErrors()
                }
            )
    }

    /**
     * One status subscription is shared by every upload call, so repeated uploads do not stack
     * listeners.
     */
    private var uploadSubscription: Disposable? = null
    private fun subscribeUploadErrors() {
        // The condition is true when the subscription is null (the comparison sees null) or
        // already disposed. Only then is a new one created; a live one is left in place.
        if (uploadSubscription?.isDisposed != false) {
            uploadSubscription = FileManager.uploader.getUploadStatus().subscribe { uploaderEvent ->
                uploaderEvent.error?.let {
                    App.getInstance().onOperationFailed(it, "Uploading file", handle = true)
                    // Quota failures also show the storage call-to-action on the current activity,
                    // on top of the generic failure handling.
                    if (it is QuotaExceededException) {
                        Toasts.showStorageCta(App.getInstance().currentActivity)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun startConfiguredUpload(): Boolean {
        val baseUrl = BackendConfig.getServerUrl()
        val authToken = PreferencesStore.getAuthToken()
        val profileId = PreferencesStore.getProfileUserId()
        if (!baseUrl.isNullOrBlank() && !authToken.isNullOrBlank() && profileId != null && profileId > 0) {
            val fileManager = FileManager.instance
            fileManager.prepare(
                baseUrl,
                authToken,
                profileId.toString(),
                MiscUtils.getUserAgent(),
                MiscUtils.getDeviceId(true)
            )

            checkOpenedFileChanged()
            return true
        }
        return false
    }

    /** The scheduler that file status streams are observed on before they touch views. */
    fun scheduler(): Scheduler = AndroidSchedulers.mainThread()

    /**
     * The extension is the text after the last dot. With no dot, substringAfterLast returns the
     * whole string, and the comparison skips the lookup. So "report.pdf" looks up "pdf", while
     * "README" or an unknown extension gives "text/plain".
     */
    fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = url.substringAfterLast('.')
        if (extension != url) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return if (type.isNullOrEmpty()) "text/plain" else type
    }

    /**
     * Names longer than 20 characters keep their first 14 and last 3 characters, which are put
     * into the format string. For example, a 25-character name keeps indices 0-13 and 22-24. Names
     * of 20 characters or fewer are returned unchanged.
     */
    fun abbreviateName(name: String): String {
        return if (name.length > 20) {
            String.format(
                getString(R.string.l_files_currentFolderWidgetTitle),
                name.substring(0, 14),
                name.substring(name.length - 3, name.length)
            )
        } else {
            name
        }
    }

    /**
     * A null receiver gives null. FileProvider throws IllegalArgumentException for a file outside
     * its configured roots, and that case also yields null instead of propagating.
     */
    fun File?.toContentUri(): Uri? {
        return this?.let {
            try {
                FileProvider.getUriForFile(
                    appContext,
                    "com.vestel.cloud.provider",
                    it
                )
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * The values are the literal keys of Intent.EXTRA_TEXT and Intent.EXTRA_STREAM.
     */
    enum class ShareTypes(private val value: String) {
        ExtraText("android.intent.extra.TEXT"),
        ExtraStream("android.intent.extra.STREAM");

        fun getExtraKey(): String {
            return value
        }
    }

    /**
     * Returns null when no activity resolves sendIntent.
     */
    fun createShareIntent(
        context: Context,
        sendIntent: Intent,
        uris: ArrayList<Uri>,
        shareType: ShareTypes,
        title: String? = null
    ): Intent? {
        val pm = context.packageManager
        val queryIntentActivities = pm.queryIntentActivities(sendIntent, 0)
        val resInfoSize = queryIntentActivities.size
        if (resInfoSize == 0) {
            return null
        }

        // Above Android P, the system chooser is built directly on sendIntent, and this app's own
        // matching activities are put in EXTRA_EXCLUDE_COMPONENTS so the app does not offer itself
        // as a target.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val chooserIntent = Intent.createChooser(sendIntent, null)
            queryIntentActivities.forEach {
                if (it.activityInfo.packageName == "com.vestel.cloud") {
                    chooserIntent.putExtra(
                        Intent.EXTRA_EXCLUDE_COMPONENTS,
                        arrayOf(ComponentName("com.vestel.cloud", it.activityInfo.name))
                    )
                }
            }
            return chooserIntent
        }

        // On P and below, one LabeledIntent is built per resolved activity, skipping this app's
        // package. Each intent targets that exact component and copies the action and type from
        // sendIntent.
        val extraString = shareType.getExtraKey()
        val intentList: MutableList<Intent> = ArrayList(resInfoSize)
        if (resInfoSize > 0) {
            for (i in 0 until resInfoSize) {
                val resInfo = queryIntentActivities[i]
                val packageName = resInfo.activityInfo.packageName
                if ("com.vestel.cloud" != packageName) {
                    val intent = LabeledIntent(
                        packageName,
                        resInfo.loadLabel(pm),
                        resInfo.iconResource
                    )
                    intent.action = sendIntent.action
                    intent.setPackage(packageName)
                    intent.component = ComponentName(packageName, resInfo.activityInfo.name)
                    intent.type = sendIntent.type
                    // A stream with more than one URI is sent as a list. Text sends the first URI
                    // as a string, and a single stream sends the first URI as a parcel. The last
                    // two branches read uris[0], so uris must not be empty there.
                    if (shareType == ShareTypes.ExtraStream && uris.size > 1) {
                        intent.putParcelableArrayListExtra(extraString, uris)
                    } else if (ShareTypes.ExtraText == shareType) {
                        intent.putExtra(extraString, uris[0].toString())
                    } else {
                        intent.putExtra(extraString, uris[0])
                    }
                    // Grants read access so the target can open content URIs. Plain assignment
                    // replaces any other flags on this intent.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    intentList.add(intent)
                }
            }
        }

        // The chooser wraps an empty Intent, so its targets come only from EXTRA_INITIAL_INTENTS.
        // If every resolved activity belonged to this app, the list is empty and the extra is left
        // off.
        val chooserIntent = Intent.createChooser(Intent(), title)
        if (intentList.size > 0) {
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray()
            )
        }
        return chooserIntent
    }

    /**
     * Returns whatever DialogHelper returns for the yes/no dialog. Cancel does nothing.
     */
    fun suggestToFreeSpace(
        activity: Activity?,
        requiredSpace: Long,
    ): AlertDialog? {
        return DialogHelper.showYesNoDialog(
            activity,
            getString(R.string.l_notification_lowStorageSpaceAtDownload),
            callback = object : DialogHelper.DialogCallback {
                override fun onCancel() {}
                override fun onConfirm() {
            // On API 26 and later, confirming opens the system storage manager and asks for
            // requiredSpace bytes. On older versions, confirming has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(StorageManager.ACTION_MANAGE_STORAGE)
                intent.putExtra(StorageManager.EXTRA_REQUESTED_BYTES, requiredSpace)
                activity?.startActivity(intent)
            }
                }
            })
    }

    @DrawableRes
    fun getFileIconRes(fileItem: FileItem): Int {
        return when (fileItem.iconType) {
            FileItem.IconType.FOLDER -> R.drawable.icon_list_folder
            FileItem.IconType.IMAGE -> R.drawable.icon_list_image
            FileItem.IconType.VIDEO -> R.drawable.icon_list_video
            FileItem.IconType.AUDIO -> R.drawable.icon_list_audio
            FileItem.IconType.ARCHIVE -> R.drawable.icon_list_archive
            FileItem.IconType.DOCUMENT,
            FileItem.IconType.DOCUMENT_TEXT,
            -> R.drawable.icon_list_document_text
            FileItem.IconType.DOCUMENT_OFFICE -> R.drawable.icon_list_document_office
            FileItem.IconType.EBOOK -> R.drawable.icon_list_ebook
            FileItem.IconType.EBOOK_ADOBE -> R.drawable.icon_list_ebook_pdf
            FileItem.IconType.SPREADSHEET,
            FileItem.IconType.SPREADSHEET_OFFICE,
            -> R.drawable.icon_list_spreadsheet
            FileItem.IconType.PRESENTATION,
            FileItem.IconType.PRESENTATION_OFFICE,
            -> R.drawable.icon_list_presentation
            FileItem.IconType.APPLICATION -> R.drawable.icon_list_application
            FileItem.IconType.BINARY -> R.drawable.icon_list_binary
            else -> R.drawable.icon_list_default
        }
    }

    /**
     * Builds one line from the size text and either a date or an operation status. For an upload
     * or download, the date is replaced by the status and a percentage truncated from progress, so
     * 0.456 shows as 45. With no operation or another operation type, a relative date is shown.
     */
    fun getItemDescription(fileItem: FileItem): String {
        val sizeText = formatByteCount(fileItem.size)
        var dateText: String? = null

        // Shows the creation date when sorting by it, otherwise the modification date
        fun updateDateText() {
            // Uses the creation date only when the current sort is by creation; every other sort
            // shows the modification date.
            dateText = MiscUtils.formatRelativeTime(
                if (getSortOrder() == FileTreeBrowser.Sort.CREATED_DESC_DIR_FIRST) fileItem.createdAt else fileItem.modifiedAt
            )
        }

        fileItem.operation?.let { operation ->
            var status: String? = null
            val progress = when (operation) {
                is OperationUpload -> {
                    status = getString(R.string.l_files_itemStatusUploaded)
                    (100 * operation.progress).toInt()
                }
                is OperationDownload -> {
                    status = getString(R.string.l_files_itemStatusDownloaded)
                    (100 * operation.progress).toInt()
                }
                else -> {
                    // Here status stays null, so the date set here is not overwritten below.
                    updateDateText()
                    0
                }
            }
            if (!status.isNullOrEmpty()) {
                dateText = getString(R.string.l_files_itemOperationFormat, status, progress)
            }
        } ?: run { updateDateText() }
        return getString(R.string.l_files_itemDateFormat, sizeText, dateText.orEmpty())
    }

    /**
     * For ACTION_SEND it tries data, then the parcelable EXTRA_STREAM, then the raw extra as a Uri
     * or a path string. For ACTION_SEND_MULTIPLE it uses a non-empty parcelable list, otherwise a
     * string array, and a string ArrayList only if the array gave nothing. Any other action yields
     * an empty list. Finally, file URIs inside the app's data directory are dropped.
     */
    fun getSharedUris(i: Intent): List<Uri> {
        val extras = i.extras
        var result = emptyList<Uri>()
        when (i.action) {
            Intent.ACTION_SEND -> {
                var uri: Any? = i.data
                    ?: i.getParcelableExtra(Intent.EXTRA_STREAM)
                if (uri == null) {
                    // Some apps pass the shared file path as a string in the stream extra
                    if (extras != null) {
                        uri = extras.get(Intent.EXTRA_STREAM)
                        if (uri != null) uri = when (uri) {
                            is Uri -> uri
                            is String -> Uri.fromFile(File(uri))
                            else -> null
                        }
                    }
                }
                // The cast holds because the when above leaves only a Uri or null.
                if (uri != null) result = listOf(uri as Uri)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                // An empty parcelable list becomes null so the string fallbacks below still run.
                result = i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.run {
                    if (size > 0) {
                        this
                    } else {
                        null
                    }
                } ?: let {
                    // Some apps pass the shared file paths as strings in the stream extra
                    val list = mutableListOf<Uri>()
                    if (extras != null) {
                        val streamList = extras.getStringArray(Intent.EXTRA_STREAM)
                        streamList?.forEach {
                            list.add(Uri.fromFile(File(it)))
                        }
                    }
                    if (list.isEmpty()) {
                        if (extras != null) {
                            val streamList = extras.getStringArrayList(Intent.EXTRA_STREAM)
                            streamList?.forEach {
                                list.add(Uri.fromFile(File(it)))
                            }
                        }
                    }
                    list
                }
            }
        }
        return result.filterNot { isAppPrivateFile(it) }
    }

    /**
     * Only file-scheme URIs can match; content URIs and file URIs without a path pass through.
     * Canonical paths resolve ".." and symbolic links before the comparison. Requiring the
     * separator after dataDir keeps a sibling from matching: with dataDir "/d/app", "/d/app2/x"
     * does not match but "/d/app/x" does. If resolving a path throws, the URI is treated as
     * private and dropped.
     */
    private fun isAppPrivateFile(uri: Uri): Boolean {
        if (uri.scheme != ContentResolver.SCHEME_FILE) return false
        val path = uri.path ?: return false
        return try {
            val dataDir = File(appContext.applicationInfo.dataDir).canonicalPath
            val filePath = File(path).canonicalPath
            filePath == dataDir || filePath.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    private const val TAG = "FilesHelper"

}
