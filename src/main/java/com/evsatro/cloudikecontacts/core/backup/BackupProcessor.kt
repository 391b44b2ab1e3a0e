/*
 * Runs a contact backup as an Rx stream on the io scheduler and publishes its progress through a
 * BehaviorSubject that starts at None and replays the latest state to each new observer. backupNow
 * disposes any earlier run, resets the state and then subscribes. Each emitted state is forwarded,
 * completion stores the local time and sets Completed, and an error sets Failed. cancelBackup and
 * logout dispose the run and return the state to None, while refreshLastBackupDate reads the
 * default book to store the server-side backup time.
 */
package com.evsatro.cloudikecontacts.core.backup

import com.evsatro.cloudikecontacts.support.isConnected
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.repository.BooksRepository
import com.evsatro.cloudikecontacts.core.tools.DateParser
import com.evsatro.cloudikecontacts.rest.dto.BookDto
import com.evsatro.cloudikecontacts.rest.mapHttpErrors
import com.evsatro.cloudikecontacts.rest.withRetry
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.net.UnknownHostException

class BackupProcessor {
    enum class BackupStep {
        COLLECTING,
        UPLOADING,
        PROCESSING
    }

    sealed class BackupState {
        object None : BackupState()
        data class Processing(
            val backupStep: BackupStep,
            val progress: Float
        ) : BackupState()

        object Completed : BackupState()
        data class Failed(val throwable: Throwable) : BackupState()
    }

    /**
     * Volatile so a cancel on another thread sees the subscription that backupNow assigned.
     */
    @Volatile
    private var disposable: Disposable? = null
    private val stateSubject: BehaviorSubject<BackupState> = BehaviorSubject.createDefault(BackupState.None)

    val backupRequests: PublishSubject<Unit> = PublishSubject.create()

    fun observeState(): Observable<BackupState> =
        stateSubject

    fun backupNow() {
        Logger.getDefaultLogger().verbose("CnBackupProc", "Starting backup")
        // Disposing first keeps one run active; a disposed run delivers no more callbacks, so it
        // cannot later overwrite the new run's state with Failed or Completed.
        disposable?.dispose()
        stateSubject.onNext(BackupState.None)
        disposable = Observable.create(BackupOnSubscribe())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.getDefaultLogger().error("CnBackupProc", "Error backing up contacts", it)
                    stateSubject.onNext(BackupState.Failed(it))
                },
                onComplete = {
                    Logger.getDefaultLogger().verbose("CnBackupProc", "Backup contacts completed")
                    ContactManager.prefs.lastBackupLocalDate = System.currentTimeMillis()
                    stateSubject.onNext(BackupState.Completed)
                },
                onNext = { stateSubject.onNext(it) }
            )
    }

    fun cancelBackup() {
        // Acts only on a live run; after completion or an earlier cancel it just clears the
        // reference below.
        if (disposable?.isDisposed == false) {
            Logger.getDefaultLogger().verbose("CnBackupProc", "Cancelling backup")
            disposable?.dispose()
            stateSubject.onNext(BackupState.None)
            backupRequests.onNext(Unit)
        }
        disposable = null
    }

    fun resetState() {
        stateSubject.onNext(BackupState.None)
    }

    /**
     * Prefers cardsUpdatedAt and falls back to updatedAt; if parsing yields null the result is 0L,
     * and that 0L is then stored as the remote date.
     */
    private fun extractBackupDate(book: BookDto) =
        DateParser.parseToMillis(book.cardsUpdatedAt ?: book.updatedAt) ?: 0L

    private fun storeBackupDate(date: Long) {
        ContactManager.prefs.lastBackupRemoteDate = date
    }

    /**
     * Connectivity is checked when this method is called, not when the Single is subscribed;
     * offline it fails at once with UnknownHostException and leaves the stored date unchanged.
     */
    fun refreshLastBackupDate(): Single<Long> =
        if (isConnected(ContactManager.context)) {
            ContactManager.evsatroService
                .getBook(
                    ContactManager.token,
                    ContactManager.userProfileId,
                    BooksRepository.defaultBookId,
                )
                .subscribeOn(Schedulers.io())
                .withRetry()
                .mapHttpErrors()
                .map(this::extractBackupDate)
                .doOnSuccess(this::storeBackupDate)
        } else {
            Logger.getDefaultLogger().warn(
                "CnBackupProc",
                "refreshLastBackupDate> break. Reason: no connection!"
            )
            Single.error(
                UnknownHostException()
            )
        }

    fun logout() {
        Logger.getDefaultLogger().info("CnBackupProc", "Logging out")
        cancelBackup()
    }

    companion object
}
