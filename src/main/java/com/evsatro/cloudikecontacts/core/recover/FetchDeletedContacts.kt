/*
 * Builds a one-shot RxJava source that loads the contact book from the backend, downloads its card
 * data to a local file, parses it and emits only the cards marked deleted as contact items.
 * subscribe runs roaming and connectivity guards, then fetchCards chains blocking repository
 * calls, the download, parsing and filtering. The emitter and an interruption controller live in
 * fields shared by every step. isCancelled is checked after each blocking step so nothing is
 * emitted once the subscriber has disposed.
 */
package com.evsatro.cloudikecontacts.core.recover

import com.evsatro.cloudikecommon.exceptions.DeviceInRoamingException
import com.evsatro.cloudikecontacts.support.isConnected
import com.evsatro.cloudikecontacts.support.isRoaming
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.model.BookContactCardDto
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.repository.BooksRepository
import com.evsatro.cloudikecontacts.core.tools.BookCardFileReader
import com.evsatro.cloudikecontacts.core.tools.InternalDownloader
import com.evsatro.cloudikecontacts.core.tools.InterruptionController
import com.evsatro.cloudikecontacts.core.tools.UpdatesStorage
import com.evsatro.cloudikecontacts.rest.blockingGetUnwrap
import com.evsatro.logging.Logger
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import java.io.File
import java.net.UnknownHostException

class FetchDeletedContacts : SingleOnSubscribe<List<ContactItem>> {

    /**
     * Set first thing in subscribe, and every later method emits through it, so none of them may
     * run before subscribe has assigned it.
     */
    private lateinit var emitter: SingleEmitter<List<ContactItem>>
    /**
     * Assigned only after the roaming and connection checks pass, just before fetchCards, which
     * hands it to the downloader.
     */
    private lateinit var interruptedController: InterruptionController

    override fun subscribe(e: SingleEmitter<List<ContactItem>>) {
        Logger.getDefaultLogger().verbose(LOG_TAG, "Start reading deleted contacts from backend")
        this.emitter = e
        val autoBackupOffAnyway = ContactManager.isAutoBackupEnabled
        // Roaming blocks the fetch only when ContactManager.isAutoBackupEnabled is false; when it
        // is true, the roaming check is skipped entirely.
        if (!autoBackupOffAnyway && isRoaming) {
            Logger.getDefaultLogger().warn(LOG_TAG, "break. Reason: device in roaming!")
            emitter.onError(DeviceInRoamingException())
            return
        }
        if (!isConnected(ContactManager.context)) {
            Logger.getDefaultLogger().warn(LOG_TAG, "break. Reason: no connection!")
            emitter.onError(UnknownHostException())
            return
        }

        interruptedController = object : InterruptionController {
            // Lets the downloader stop as soon as the subscriber disposes the Single.
            override fun isInterrupted(): Boolean = emitter.isDisposed
        }
        try {
            fetchCards()
        } catch (e: Exception) {
            Logger.getDefaultLogger().error(LOG_TAG, "Fetch deleted contacts error", e)
            // Once disposed, the emitter has no subscriber left, so the error is only logged and
            // not emitted.
            if (isCancelled()) return
            emitter.onError(e)
        }
    }

    private fun fetchCards() {
        // Two blocking calls in sequence, because the book id is needed to request the book; a
        // failure in either throws to the catch in subscribe.
        val bookDto = BooksRepository().getBook(BooksRepository().fetchBookId().blockingGetUnwrap()).blockingGetUnwrap()
        if (isCancelled()) return
        val deletedCardsCnt = bookDto.deletedCardsCount

        // A count of zero ends with an empty list and skips the download altogether.
        if (deletedCardsCnt == 0) {
            Logger.getDefaultLogger().verbose(LOG_TAG, "No deleted contacts in book")
            emitter.onSuccess(emptyList())
            return
        }

        val downloadUrl = bookDto._links?.data?.href
        if (downloadUrl.isNullOrEmpty()) {
            emitter.onError(IllegalStateException("Cards data not found!"))
            return
        }

        val cardsFileUrl = UpdatesStorage.prepareFile(UpdatesStorage.FileType.Download, "recover")
        val destination = cardsFileUrl.path
        val success =
            InternalDownloader(downloadUrl, destination, interruptedController).download()
        // Checked before the success flag, so a download stopped by disposal is not reported as a
        // download failure.
        if (isCancelled()) return

        if (!success) {
            emitter.onError(IllegalStateException("Download cards for recover failed!"))
            return
        }
        Logger.getDefaultLogger().info(LOG_TAG, "downloadCards> success")

        val cards = parseCards(cardsFileUrl)
        if (isCancelled()) return

        val deletedCards = toContactItems(cards)
        if (isCancelled()) return

        emitter.onSuccess(deletedCards)
    }

    private fun isCancelled(): Boolean {
        val dispose = emitter.isDisposed
        if (dispose) Logger.getDefaultLogger().info(LOG_TAG, "task cancelled")
        return dispose
    }

    private fun parseCards(file: File): List<BookContactCardDto> {
        return BookCardFileReader(file).readBookCards()
    }

    // Keeps only cards marked as deleted, carrying over each card's hash into its contact
    private fun toContactItems(list: List<BookContactCardDto>): List<ContactItem> {
        return list.mapNotNull {
            // A null or empty deleted value means the card is live; for example, 10 cards of which
            // 3 carry a deleted value give 3 items and log "deleted: 3 / 10".
            if (it.bookCard.deleted.isNullOrEmpty()) return@mapNotNull null
            it.bookCard.card.copy(it.hash)
        }.also {
            Logger.getDefaultLogger().info(LOG_TAG, "filterCards> deleted: ${it.size} / ${list.size}")
        }
    }

    companion object {
        private const val LOG_TAG = "CnFetchContacts"
    }
}
