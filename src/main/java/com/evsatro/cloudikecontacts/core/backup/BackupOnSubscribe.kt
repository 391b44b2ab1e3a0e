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
import com.evsatro.cloudikecontacts.rest.dto.UpdateBriefResponse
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

/**
 * The whole backup runs synchronously on the subscribing thread, with blocking network calls.
 */
class BackupOnSubscribe : ObservableOnSubscribe<BackupProcessor.BackupState> {

    override fun subscribe(e: ObservableEmitter<BackupProcessor.BackupState>) {
        Logger.verbose(TAG) { "Starting backup contacts" }
        this.emitter = e
        val context = ContactManager.instance.context
        // These checks run before any file is written: permissions, then roaming, then
        // connectivity.
        if (!arePermissionsGranted(context, permissions)) {
            Logger.warn(TAG) { "Permission denied, finished: $permissions" }
            emitter.onError(PermissionsNotGrantedException(RestoreOnSubscribe.permissions, "Permission denied"))
            return
        }
        if (
            !ContactManager.instance.isAutoBackupEnabled &&
            isRoaming()
        ) {
            Logger.warn(TAG) { "break. Reason: device in roaming!" }
            emitter.onError(DeviceInRoamingException())
            return
        }
        if (!isConnected(ContactManager.instance.context)) {
            Logger.warn(TAG) { "break. Reason: no connection!" }
            // A missing connection is reported as UnknownHostException.
            emitter.onError(UnknownHostException())
            return
        }

        // Writing the file stops once the subscriber disposes the emitter.
        interruptedController = object : InterruptionController() {
            override fun isInterrupted(): Boolean {
                return emitter.isDisposed
            }
        }

        try {
            performBackup()
        } catch (e: Exception) {
            Logger.error(TAG, e) { "Backup error" }
            // After disposal the error is logged but not emitted.
            if (isCancelled()) return
            emitter.onError(e)
        }
    }

    @Throws(IOException::class)
    private fun performBackup() {

        emitProgress(BackupProcessor.BackupStep.COLLECTING, 0F)

        val contactFile = UpdatesStorage.prepareFile(
            type = UpdatesStorage.FileType.Update,
            fileName = "backup",
        )
        val update = BookNewUpdate(cards = listOf(), mode = "intersect")
        update.writeTo(
            file = contactFile,
            interruptedController = interruptedController,
            onProgress = { progress ->
                emitProgress(BackupProcessor.BackupStep.COLLECTING, progress)
            },
        )

        // A disposed emitter stops the backup between steps, so a cancelled backup never uploads.
        if (isCancelled()) return

        val bookId = checkBooks()

        if (isCancelled()) return

        val mediaType = MediaType.parse("application/offset+octet-stream")!!
        val tracker = UploadProgressTracker(0, contactFile.length(), TAG)
        val progressRequestBody = ProgressRequestBody(
            contentType = mediaType,
            file = contactFile,
            totalBytes = 0,
            tracker = tracker,
        )
        emitProgress(BackupProcessor.BackupStep.UPLOADING)
        // blockingGetUnwrap blocks, and HTTP errors thrown here reach the catch in subscribe.
        val response: UpdateBriefResponse = ContactManager.instance.evsatroService.sendUpdate(
            token = ContactManager.instance.token,
            userProfileId = ContactManager.instance.userProfileId,
            bookId = bookId,
            body = progressRequestBody,
        )
            .mapHttpErrors().blockingGetUnwrap()
        Logger.info(TAG) { "sendUpdate> success. UpdateId= ${response.updateId}" }
        // This is stored only after a successful upload. scheduleNextBackup computes the next date
        // from it.
        ContactManager.prefs.lastBackupDate = System.currentTimeMillis()
        // Subscribers see completion before the archive and rescheduling run.
        emitter.onComplete()
        UpdatesStorage.archiveDirectory("backup")
        ContactManager.prefs.lastCheckDate = System.currentTimeMillis()
        // With DAILY, a backup finishing at time T plans the next one for T + 86,400,000 ms.
        ContactManager.plannedBackupProcessor.scheduleNextBackup()
    }

    private fun isCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.info(TAG) { "task cancelled" }
            return true
        }
        return false
    }

    private fun checkBooks(): String {
        val booksRepository = BooksRepository()
        val bookId = booksRepository.checkBooks()
            .mapHttpErrors()
            .blockingGetUnwrap()
        return bookId
    }

    /**
     * -1 is passed for steps that report no fraction, such as UPLOADING.
     */
    private fun emitProgress(step: BackupProcessor.BackupStep, progress: Float = -1F) {
        val state = BackupProcessor.BackupState.Processing(step, progress)
        emitter.onNext(state)
    }

    /**
     * These are set at the start of subscribe, so one instance serves one subscription at a time.
     */
    private lateinit var emitter: ObservableEmitter<BackupProcessor.BackupState>
    private lateinit var interruptedController: InterruptionController

    companion object {
        private const val TAG = "CnBackupOnSubs"
        private val permissions = listOf(
            Manifest.permission.READ_CONTACTS
        )
    }
}
