/*
 * Runs a contact recovery as the source of an RxJava Observable that emits RecoverState values. On
 * subscription it checks the contacts-write permission, roaming and connectivity, and fails at the
 * first check that does not pass. It then writes the contacts on the device through
 * ContactsCreator, builds an "intersect" update with no cards into a file, uploads that file and
 * polls the server until the update is done. Cancellation means the emitter is disposed; it is
 * checked between steps and while sleeping, and shared with the creator and file writer through
 * the interruption controller.
 */
package com.evsatro.cloudikecontacts.core.recover

import android.Manifest
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor.RecoverState
import com.evsatro.cloudikecontacts.core.recover.RecoverProcessor.RecoverStep
import com.evsatro.cloudikecontacts.core.repository.BooksRepository
import com.evsatro.cloudikecontacts.core.tools.ContactsCreator
import com.evsatro.cloudikecontacts.core.tools.InterruptionController
import com.evsatro.cloudikecontacts.core.tools.UpdatesStorage
import com.evsatro.cloudikecontacts.core.tools.UploadProgressTracker
import com.evsatro.cloudikecontacts.core.uploader.ProgressRequestBody
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.dto.BookNewUpdate
import com.evsatro.cloudikecontacts.rest.mapHttpErrors
import com.evsatro.cloudikecontacts.support.arePermissionsGranted
import com.evsatro.cloudikecontacts.support.isConnected
import com.evsatro.cloudikecontacts.support.isRoaming
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import okhttp3.MediaType
import java.net.UnknownHostException

internal class RecoverOnSubscribe(
    private val contactList: List<ContactItem>
) : ObservableOnSubscribe<RecoverState> {
    /**
     * Assigned first thing in subscribe; every other method reads it, so none may run before
     * subscribe.
     */
    private lateinit var emitter: ObservableEmitter<RecoverState>
    /**
     * Built only after the three precondition checks pass; it reports an interruption as soon as
     * the downstream disposes.
     */
    private lateinit var interruptedController: InterruptionController
    /**
     * Holds the creator's progress subscription only while saveContacts runs.
     */
    private val disposables = CompositeDisposable()

    override fun subscribe(e: ObservableEmitter<RecoverState>) {
        Logger.getDefaultLogger().verbose(TAG, "Starting recover contacts: ${contactList.size}")
        this.emitter = e
        val context = ContactManager.context
        if (!arePermissionsGranted(context, requiredPermissions)) {
            Logger.getDefaultLogger().warn(TAG, "Permission denied, finished: $requiredPermissions")
            emitter.onError(PermissionsNotGrantedException(requiredPermissions, "Permission denied"))
            return
        }
        // Roaming blocks recovery only when auto backup is disabled.
        if (!ContactManager.isAutoBackupEnabled && isRoaming) {
            Logger.getDefaultLogger().warn(TAG, "break. Reason: device in roaming!")
            emitter.onError(DeviceInRoamingException())
            return
        }
        if (!isConnected(ContactManager.context)) {
            Logger.getDefaultLogger().warn(TAG, "break. Reason: no connection!")
            emitter.onError(UnknownHostException())
            return
        }
        interruptedController = object : InterruptionController {
            override fun isInterrupted(): Boolean {
                return emitter.isDisposed
            }
        }

        try {
            runRecovery()
        } catch (t: Exception) {
            Logger.getDefaultLogger().error(TAG, "Recover error", t)
            // If the subscriber has already disposed, the error is only logged, because emitting
            // to a disposed emitter would go nowhere.
            if (isCancelled()) return
            emitter.onError(t)
        }
    }

    private fun runRecovery() {
        postStep(RecoverStep.ADDING, 0f)
        val creator = ContactsCreator(ContactManager.context, interruptedController)
        // Each progress value from the creator is re-emitted as an ADDING state until the clear
        // call below drops the subscription.
        disposables += creator.progress
            .subscribeBy(
                onNext = { progress ->
                    postStep(RecoverStep.ADDING, progress)
                }
            )
        val success = creator.saveContacts(contactList)
        disposables.clear()
        if (isCancelled()) return
        Logger.getDefaultLogger().info(TAG, "create contacts completed, result= $success")
        if (!success) {
            emitter.onError(IllegalStateException("Create contacts failed!"))
            return
        }

        val file = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Update, "recover")
        // The update carries mode "intersect" and an empty card list; writing it reports progress
        // as COLLECTING.
        val bookUpdate = BookNewUpdate(
            mode = "intersect",
            cards = emptyList()
        )
        bookUpdate.writeTo(file, interruptedController) { progress ->
            postStep(RecoverStep.COLLECTING, progress)
        }
        // The body streams the whole file from offset 0, and the tracker measures against the full
        // file length.
        val body = ProgressRequestBody(
            MediaType.parse("application/offset+octet-stream")!!,
            file,
            0,
            UploadProgressTracker(0, file.length(), TAG)
        )
        // The upload goes to the id fetched here, while waitForUpdate polls
        // BooksRepository.defaultBookId.
        val bookId = fetchBookId()
        if (isCancelled()) return
        postStep(RecoverStep.UPLOADING)
        val updateResp = ContactManager.evsatroService.uploadUpdate(
            authToken = ContactManager.token,
            userId = ContactManager.userProfileId,
            bookId = bookId,
            body = body
        ).mapHttpErrors().blockingGetUnwrap()
        Logger.getDefaultLogger().info(TAG, "sendUpdate> success. UpdateId= ${updateResp.updateId}")
        if (isCancelled()) return
        postStep(RecoverStep.PROCESSING)
        Logger.getDefaultLogger().info(TAG, "waitForApplyUpdate> id= ${updateResp.updateId}")
        // A false result means either a cancel or a failed apply; the isCancelled check right
        // after tells them apart, so a cancel ends without an error.
        val successApply = waitForUpdate(updateResp.updateId)
        if (isCancelled()) return
        if (!successApply) {
            emitter.onError(IllegalStateException("Update error"))
            return
        }
        Logger.getDefaultLogger().info(TAG, "waitForApplyUpdate> success")

        Logger.getDefaultLogger().verbose(TAG, "Recovering contacts finished")
        // The working directory is archived only after the update has been applied successfully.
        UpdatesStorage.archiveDirectory("recover")
        emitter.onComplete()
    }

    private fun isCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.getDefaultLogger().info(TAG, "task cancelled")
            return true
        }
        return false
    }

    /**
     * The default of -1f marks steps with no measurable progress, such as UPLOADING and
     * PROCESSING.
     */
    private fun postStep(step: RecoverStep, progress: Float = -1f) {
        emitter.onNext(RecoverState.Processing(step, progress))
    }

    private fun fetchBookId(): String {
        val bookId = BooksRepository().fetchBookId().mapHttpErrors().blockingGetUnwrap()
        return bookId
    }

    /**
     * Polls about every 5 seconds with no attempt limit, so it can end only by cancel, an
     * exception or completion. Success needs isDone and a result status of 200; a done update with
     * status 500 returns false. Errors from getUpdate propagate to subscribe's catch.
     */
    private fun waitForUpdate(updateId: String): Boolean {
        while (true) {
            if (sleepUnlessCancelled(5)) return false
            val updateResp = ContactManager.evsatroService.getUpdate(
                authToken = ContactManager.token,
                userId = ContactManager.userProfileId,
                bookId = BooksRepository.defaultBookId,
                updateId = updateId
            ).mapHttpErrors().blockingGetUnwrap()
            Logger.getDefaultLogger().info(
                TAG,
                "waitForApplyUpdate> state= ${updateResp.state}, status= ${updateResp.result.status}"
            )
            val done = updateResp.isDone
            val success = updateResp.isDone && updateResp.result.status == 200
            if (isCancelled()) return false
            if (done) return success
        }
    }

    // Sleeps in 10 ms steps so that a cancellation is noticed quickly.
    private fun sleepUnlessCancelled(timeoutSeconds: Long): Boolean {
        // The range is inclusive, so 5 seconds gives 0..500, 501 sleeps of 10 ms, and returns true
        // only if a disposal is seen.
        for (i in 0..(timeoutSeconds * 100)) {
            Thread.sleep(10)
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().verbose(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }
        return false
    }

    companion object {
        private const val TAG = "CnRecoverOnSubs"
        /**
         * WRITE_CONTACTS is the only permission checked before recovery starts.
         */
        private val requiredPermissions = listOf(Manifest.permission.WRITE_CONTACTS)
    }
}
