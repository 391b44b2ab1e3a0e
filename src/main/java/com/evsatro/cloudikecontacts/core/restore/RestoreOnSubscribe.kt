/*
 * Restores the user's contacts from the cloud as an RxJava source that emits RestoreState progress
 * and runs synchronously on the subscribing thread. subscribe checks the WRITE_CONTACTS
 * permission, roaming and connectivity, then runRestore walks through five phases in order: it
 * writes a "union" update naming the chosen books, uploads it, polls until the server has applied
 * it, downloads the default book's cards, and parses and saves them. The emitter, its disposed
 * flag (shared through interruptedController) and the progress counters tie the phases together.
 * Each blocking step is followed by checkCancelled, so disposing the subscription stops the work
 * without reporting an error.
 */
package com.evsatro.cloudikecontacts.core.restore

import android.Manifest
import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.model.BookContactCardDto
import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.repository.BooksRepository
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreStep.ADDING
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreStep.COLLECTING
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreStep.DOWNLOADING
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreStep.PROCESSING
import com.evsatro.cloudikecontacts.core.restore.RestoreProcessor.RestoreStep.UPLOADING
import com.evsatro.cloudikecontacts.core.tools.ContactParser
import com.evsatro.cloudikecontacts.core.tools.ContactsCreator
import com.evsatro.cloudikecontacts.core.tools.DateParser
import com.evsatro.cloudikecontacts.core.tools.InternalDownloader
import com.evsatro.cloudikecontacts.core.tools.InterruptionController
import com.evsatro.cloudikecontacts.core.tools.UpdatesStorage
import com.evsatro.cloudikecontacts.core.tools.UploadProgressTracker
import com.evsatro.cloudikecontacts.core.uploader.ProgressRequestBody
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.cloudikecontacts.rest.mapHttpErrors
import com.evsatro.cloudikecontacts.rest.dto.BookNewUpdate
import com.evsatro.cloudikecontacts.rest.dto.BookUpdateResp
import com.evsatro.cloudikecontacts.support.arePermissionsGranted
import com.evsatro.cloudikecontacts.support.isConnected
import com.evsatro.cloudikecontacts.support.isRoaming
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import okhttp3.MediaType
import java.net.UnknownHostException

private const val TAG = "CnRestoreOnSubs"

class RestoreOnSubscribe(private val bookList: List<BookItem>) : ObservableOnSubscribe<RestoreProcessor.RestoreState> {
    companion object {
        /**
         * This is the only permission checked before a restore starts.
         */
        val permissions = listOf(Manifest.permission.WRITE_CONTACTS)
    }

    /**
     * Assigned at the start of subscribe, before any helper that reads it runs.
     */
    private lateinit var emitter: ObservableEmitter<RestoreProcessor.RestoreState>
    private val disposables = CompositeDisposable()
    /**
     * Reports the emitter's disposed state so the update writer, downloader and contact creator
     * can stop part-way.
     */
    private lateinit var interruptedController: InterruptionController

    override fun subscribe(emitter: ObservableEmitter<RestoreProcessor.RestoreState>) {
        val log = Logger.getDefaultLogger()
        val tag = "CnRestoreOnSubs"

        log.info(tag, "Starting restore from books: $bookList")

        this@RestoreOnSubscribe.emitter = emitter
        val context = ContactManager.context

        if (!arePermissionsGranted(context, permissions)) {
            log.error(tag, "Permission denied, finished: $permissions")
            emitter.onError(PermissionsNotGrantedException(permissions, "Permission denied"))
            return
        }

        // Roaming blocks the restore only when automatic backup is turned off.
        if (!ContactManager.isAutoBackupEnabled) {
            if (isRoaming) {
                log.error(tag, "break. Reason: device in roaming!")
                emitter.onError(DeviceInRoamingException())
                return
            }
        }

        if (!isConnected(ContactManager.context)) {
            log.error(tag, "break. Reason: no connection!")
            emitter.onError(UnknownHostException())
            return
        }

        // Must be set before runRestore, because the writer, downloader and creator all receive
        // it.
        interruptedController = object : InterruptionController {
            override fun isInterrupted() = emitter.isDisposed
        }

        try {
            runRestore()
        } catch (e: Throwable) {
            log.error(tag, "Restore error", e)
            // A failure after the subscriber has disposed is treated as a result of the
            // cancellation: it is only logged, and onError is not called.
            if (checkCancelled()) return
            emitter.onError(e)
        }
    }

    private fun runRestore() {
        // creating "union" update with all books
        emitStep(COLLECTING, 0f)
        // Books with no links or no primary link are skipped without notice; an empty list still
        // produces an update with no books.
        val bookIds: List<String> = mutableListOf<String>().apply {
            for (book in bookList) {
                book.links?.primaryLink?.let { add(it) }
            }
        }
        val updateFile = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Update, "restore")
        // The update carries no cards, only references to the books to merge, so the server builds
        // the merged book itself.
        BookNewUpdate(
            mode = "union",
            cards = emptyList(),
            books = bookIds
        ).writeTo(updateFile, interruptedController) { progress ->
            emitStep(COLLECTING, progress)
        }

        // upload
        val requestBody = ProgressRequestBody(
            contentType = MediaType.parse("application/offset+octet-stream")!!,
            file = updateFile,
            offset = 0,
            progressObserver = UploadProgressTracker(0, updateFile.length(), "CnRestoreOnSubs")
        )

        if (checkCancelled()) return

        // This id is the book the union update is uploaded to. The status polling later uses
        // defaultBookId instead.
        val bookId = requestCheckId()

        if (checkCancelled()) return
        emitStep(UPLOADING)

        // Runs synchronously; any exception thrown here or later in runRestore reaches the catch
        // in subscribe.
        val sendUpdateResponse = ContactManager.evsatroService
            .uploadUpdate(
                authToken = ContactManager.token,
                userId = ContactManager.userProfileId,
                bookId = bookId,
                body = requestBody
            )
            .mapHttpErrors()
            .blockingGetUnwrap()

        // The update id drives the polling, and the whole response is kept because filterCards
        // compares card timestamps with its createdAt.
        val updateId = sendUpdateResponse.updateId
        Logger.getDefaultLogger().debug(TAG, "sendUpdate> success. UpdateId= $updateId")

        // apply update
        if (checkCancelled()) return
        emitStep(PROCESSING)

        Logger.getDefaultLogger().debug(TAG, "waitForApplyUpdate> id= $updateId")

        // False means either cancellation or a finished update with a non-200 status; only the
        // second case is reported as an error.
        if (!waitForUpdate(updateId)) {
            if (checkCancelled()) return
            emitter.onError(IllegalStateException("Update error"))
            return
        }

        if (checkCancelled()) return
        Logger.getDefaultLogger().debug(TAG, "waitForApplyUpdate> success")

        // download
        emitStep(DOWNLOADING)
        val bookSelf = BooksRepository().getBook(BooksRepository.defaultBookId).blockingGetUnwrap()
        // Falls back to 0 when cardsUpdatedAt cannot be parsed.
        ContactManager.prefs.lastBackupRemoteDate =
            DateParser.parseToMillis(bookSelf.cardsUpdatedAt) ?: 0
        val cardsUrl = bookSelf._links?.data?.href
        if (cardsUrl.isNullOrEmpty()) {
            emitter.onError(IllegalStateException("Cards data not found!"))
            return
        }

        val cardsFileUrl = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Download, "restore")
        // The cancellation check comes before the result check, so a download stopped by disposal
        // ends quietly instead of raising "download failed".
        val downloadResult = InternalDownloader(cardsUrl, cardsFileUrl.path, interruptedController).download()
        if (checkCancelled()) return
        if (!downloadResult) {
            emitter.onError(IllegalStateException("Download cards for restore failed!"))
            return
        }

        Logger.getDefaultLogger().debug(TAG, "downloadCards> success")

        // process
        var progress = 0f
        var progressStep = 0f
        // Both skipped cards and saved contacts add 1 to progress. Example: 8 cards plus 2 deleted
        // gives 10; after 3 skips and 2 saves, progress is 5 and the fraction is 0.5.
        val progressMax = (bookSelf.cardsCount + bookSelf.deletedCardsCount).toFloat()
        val contactsCreator = ContactsCreator(ContactManager.context, interruptedController)
        // Each item from the creator counts one restored contact toward the shared progress.
        disposables += contactsCreator.progress.subscribeBy(
            onNext = {
                progress += 1f
                progressStep = progress / progressMax
                emitStep(ADDING, progressStep)
            }
        )

        emitStep(ADDING, 0f)

        disposables += Observable.create(ContactParser(cardsFileUrl))
            .subscribeBy(
                onNext = { bookCards ->
                    val cardsForRestore = filterCards(bookCards, sendUpdateResponse) {
                        progress += 1f
                        progressStep = progress / progressMax

                        emitStep(ADDING, progressStep)
                    }
                    if (checkCancelled()) return@subscribeBy
                    contactsCreator.saveContacts(cardsForRestore)
                },
                onComplete = {
                    emitter.onComplete()
                    emitStep(ADDING, 1f)
                    Logger.getDefaultLogger().info("BookNewUpdate", "Contact fetch process completed")
                },
                onError = { ex ->
                    emitter.onError(ex)
                    Logger.getDefaultLogger().error("BookNewUpdate", "The process of fetching the contact failed", ex)
                }
            )

        // Archives the restore files and disposes the progress and parser subscriptions.
        UpdatesStorage.archiveDirectory("restore")
        disposables.clear()
    }

    /**
     * Only reads the disposed flag; callers return without emitting once it is true.
     */
    private fun checkCancelled(): Boolean {
        if (emitter.isDisposed) {
            Logger.getDefaultLogger().debug(TAG, "task cancelled")
            return true
        }
        return false
    }

    /**
     * Steps emitted without a fraction carry -1 as their progress.
     */
    private fun emitStep(step: RestoreProcessor.RestoreStep, progress: Float = -1f) {
        emitter.onNext(RestoreProcessor.RestoreState.Processing(step, progress))
    }

    private fun requestCheckId(): String {
        return BooksRepository().fetchBookId().mapHttpErrors().blockingGetUnwrap()
    }

    /**
     * Polls the update under defaultBookId, not under the id it was uploaded to, waiting about
     * five seconds before each request, until the server marks it done. It returns true only when
     * it is done with status 200, and returns false on cancellation or any other status.
     */
    private fun waitForUpdate(updateId: String): Boolean {
        while (true) {
            if (sleepUnlessCancelled(5)) return false
            val resp = ContactManager.evsatroService
                .getUpdate(
                    authToken = ContactManager.token,
                    userId = ContactManager.userProfileId,
                    bookId = BooksRepository.defaultBookId,
                    updateId = updateId,
                )
                .mapHttpErrors()
                .blockingGetUnwrap()

            Logger.getDefaultLogger().debug(TAG, "waitForApplyUpdate> state= ${resp.state}, status= ${resp.result.status}")

            val isDone = resp.isDone
            val result = isDone && resp.result.status == 200
            // A cancellation detected after a response wins over that response's result.
            if (checkCancelled()) return false
            if (isDone) return result
        }
    }

    private fun sleepUnlessCancelled(sec: Long): Boolean {
        // With sec = 5 this gives 500, and the inclusive range 0..500 makes 501 sleeps of 10 ms,
        // about 5.01 s, checking for cancellation after each sleep.
        val count = sec * 100
        for (@Suppress("UNUSED_VARIABLE") i in 0..count) {
            Thread.sleep(10)
            if (emitter.isDisposed) {
                Logger.getDefaultLogger().info(TAG, "Cancel detected while sleeping for delay")
                return true
            }
        }

        return false
    }

    /**
     * Picks the cards in one parsed batch that should be written to the device and gives each one
     * the card hash as its id. gotoNext is called once for each skipped card.
     */
    private fun filterCards(
        list: List<BookContactCardDto>,
        response: BookUpdateResp,
        gotoNext: () -> Unit,
    ): List<ContactItem> {
        Logger.getDefaultLogger().debug(TAG, "filterCards> update created: ${response.createdAt}")

        val result = mutableListOf<ContactItem>()

        list.forEach { card ->
            val needRestore = when {
                // A card with any non-empty deleted value is a deletion marker and is skipped.
                !card.bookCard.deleted.isNullOrEmpty() -> {
                    gotoNext()
                    Logger.getDefaultLogger().debug(
                        TAG,
                        "filterCards> skip: deleted. Hash: ${card.hash}. Card: ${card.bookCard.card.describeContact()}"
                    )
                    null
                }
                // A card whose updated time equals this update's createdAt is treated as already
                // present and is skipped.
                card.bookCard.updated == response.createdAt -> {
                    gotoNext()
                    Logger.getDefaultLogger().debug(
                        TAG,
                        "filterCards> skip: exist. Hash: ${card.hash}. Card: ${card.bookCard.card.describeContact()}"
                    )
                    null
                }
                else -> {
                    Logger.getDefaultLogger().debug(
                        TAG,
                        "filterCards> needRestore. Hash: ${card.hash}. Card: ${card.bookCard.card.describeContact()}"
                    )
                    // Copying with id = hash keeps the parsed card unchanged and ties the restored
                    // contact to its cloud hash.
                    card.bookCard.card.copy(id = card.hash)
                }
            }

            if (needRestore != null) {
                result.add(needRestore)
            }
        }
        Logger.getDefaultLogger().debug(TAG, "filterCards> need restore: ${result.size} / ${list.size}")
        return result
    }

}
