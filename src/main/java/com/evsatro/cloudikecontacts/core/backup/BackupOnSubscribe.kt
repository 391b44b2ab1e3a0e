/*
 * Runs one contact backup as the body of an Observable. subscribe checks the contacts permission,
 * roaming and connectivity, and fails the emitter with a matching exception if any check fails;
 * otherwise it calls performBackup. performBackup writes an update file, looks up the book id,
 * uploads the file and emits Processing states along the way before onComplete. The emitter and an
 * interruption controller tied to its disposal are stored in fields during subscribe and read by
 * the helpers, so the helpers can only run after subscribe has set them. After a successful upload
 * it records timestamps, archives the backup directory and asks the planned processor to schedule
 * the next run.
 */
package com.evsatro.cloudikecontacts.core.backup

import android.Manifest
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.repository.BooksRepository
import com.evsatro.cloudikecontacts.core.restore.RestoreOnSubscribe
import com.evsatro.cloudikecontacts.core.tools.InterruptionController
import com.evsatro.cloudikecontacts.core.tools.UpdatesStorage
import com.evsatro.cloudikecontacts.core.tools.UploadProgressTracker
import com.evsatro.cloudikecontacts.core.uploader.ProgressRequestBody
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.dto.BookNewUpdate
import com.evsatro.cloudikecontacts.rest.dto.BookUpdateResp
import com.evsatro.cloudikecontacts.rest.mapHttpErrors
import com.evsatro.cloudikecontacts.support.arePermissionsGranted
import com.evsatro.cloudikecontacts.support.isConnected
import com.evsatro.cloudikecontacts.support.isRoaming
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import okhttp3.MediaType
import java.io.File
import java.io.IOException
import java.net.UnknownHostException

class BackupOnSubscribe : ObservableOnSubscribe<BackupProcessor.BackupState> {

    override fun subscribe(e: ObservableEmitter<BackupProcessor.BackupState>) {
        Logger.getDefaultLogger().verbose(TAG, "Starting backup contacts")
        // Stored first because every helper below, including the error paths, emits through this
        // field.
        this.emitter = e
        val context = ContactManager.context
        if (!arePermissionsGranted(context, permissions)) {
            Logger.getDefaultLogger().warn(TAG, "Permission denied, finished: $permissions")
            emitter.onError(PermissionsNotGrantedException(RestoreOnSubscribe.permissions, "Permission denied"))
            return
        }
        // Roaming blocks the backup only when auto backup is disabled; with auto backup enabled, a
        // roaming device continues.
        if (
            !ContactManager.isAutoBackupEnabled &&
            isRoaming
        ) {
            Logger.getDefaultLogger().warn(TAG, "break. Reason: device in roaming!")
            emitter.onError(DeviceInRoamingException())
            return
        }
        if (!isConnected(ContactManager.context)) {
            Logger.getDefaultLogger().warn(TAG, "break. Reason: no connection!")
            emitter.onError(UnknownHostException())
            return
        }

        // Lets the long-running file write poll for cancellation: once the subscriber disposes,
        // isInterrupted returns true.
        interruptedController = object : InterruptionController {
            override fun isInterrupted(): Boolean {
                return emitter.isDisposed
            }
        }

        try {
            performBackup()
        } catch (e: Exception) {
            Logger.getDefaultLogger().error(TAG, "Backup error", e)
            // A disposed emitter means the failure came from a cancelled run, so no error is sent
            // to a subscriber that is already gone.
            if (isCancelled()) return
            emitter.onError(e)
        }
    }

    @Throws(IOException::class)
    private fun performBackup() {

        emitProgress(BackupProcessor.BackupStep.COLLECTING, 0F)

        val contactFile = UpdatesStorage.prepareFile(
            type = UpdatesStorage.FileType.Update,
            dirName = "backup",
        )
        // An update with an empty card list and mode "intersect" is serialized into the prepared
        // file, and writeTo reports its fractional progress as COLLECTING states.
        val update = BookNewUpdate(cards = listOf(), mode = "intersect")
        update.writeTo(
            file = contactFile,
            interruptedController = interruptedController,
            progress = { progress ->
                emitProgress(BackupProcessor.BackupStep.COLLECTING, progress)
            },
        )

        // Cancellation is checked between stages, so a disposed run stops before the network
        // lookup and before the upload.
        if (isCancelled()) return

        val bookId = checkBooks()

        if (isCancelled()) return

        val mediaType = MediaType.parse("application/offset+octet-stream")!!
        // Tracks bytes from 0 up to the full file length, because the upload always starts at
        // offset 0.
        val tracker = UploadProgressTracker(0, contactFile.length(), TAG)
        val progressRequestBody = ProgressRequestBody(
            contentType = mediaType,
            file = contactFile,
            offset = 0,
            progressObserver = tracker,
        )
        emitProgress(BackupProcessor.BackupStep.UPLOADING)
        // Blocks the subscribing thread until the server answers; mapped HTTP errors are thrown
        // and land in the catch block in subscribe.
        val response: BookUpdateResp = ContactManager.evsatroService.uploadUpdate(
            authToken = ContactManager.token,
            userId = ContactManager.userProfileId,
            bookId = bookId,
            body = progressRequestBody,
        )
            .mapHttpErrors().blockingGetUnwrap()
        Logger.getDefaultLogger().info(TAG, "sendUpdate> success. UpdateId= ${response.updateId}")
        ContactManager.prefs.lastBackupLocalDate = System.currentTimeMillis()
        // Completion is signalled before archiving. The finally block still stamps the start date
        // and schedules the next planned backup even if archiving throws.
        emitter.onComplete()
        try {
            UpdatesStorage.archiveDirectory("backup")
        } finally {
            ContactManager.prefs.lastBackupStartDate = System.currentTimeMillis()
            ContactManager.plannedBackupProcessor.scheduleNextBackup()
        }
    }

    private fun isCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.getDefaultLogger().info(TAG, "task cancelled")
            return true
        }
        return false
    }

    private fun checkBooks(): String {
        val booksRepository = BooksRepository()
        val bookId = booksRepository.fetchBookId()
            .mapHttpErrors()
            .blockingGetUnwrap()
        return bookId
    }

    /**
     * Steps without a measured fraction, such as UPLOADING, pass the default -1 instead of a value
     * between 0 and 1.
     */
    private fun emitProgress(step: BackupProcessor.BackupStep, progress: Float = -1F) {
        val state = BackupProcessor.BackupState.Processing(step, progress)
        emitter.onNext(state)
    }

    private lateinit var emitter: ObservableEmitter<BackupProcessor.BackupState>
    private lateinit var interruptedController: InterruptionController

    companion object {
        private const val TAG = "CnBackupOnSubs"
        private val permissions = listOf(
            Manifest.permission.READ_CONTACTS
        )
    }
}
