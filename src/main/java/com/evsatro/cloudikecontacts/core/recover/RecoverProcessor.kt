/*
 * Runs the contact recovery flow and exposes its progress as a stream of RecoverState values.
 * fetchDeletedContacts gives a Single of deleted contacts from the backend. recover runs
 * RecoverOnSubscribe on the io scheduler and forwards each state it emits into a shared
 * BehaviorSubject, ending with Completed or Failed. One run at a time is tracked through the
 * disposable field, which cancel and logout dispose.
 */
package com.evsatro.cloudikecontacts.core.recover

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class RecoverProcessor {

    enum class RecoverStep { ADDING, COLLECTING, UPLOADING, PROCESSING }

    sealed class RecoverState {
        object None : RecoverState()
        object Completed : RecoverState()
        data class Processing(val recoverStep: RecoverStep, val progress: Float) : RecoverState()
        data class Failed(val throwable: Throwable) : RecoverState()
    }

    /**
     * Starts at None and replays the latest state to each new observer, so an observer subscribing
     * mid-run sees the current progress.
     */
    private val stateSubject =
        BehaviorSubject.createDefault<RecoverState>(RecoverState.None)

    /**
     * Written by recover and cancel on the caller's thread; Volatile makes the latest value
     * visible across threads.
     */
    @Volatile
    private var disposable: Disposable? = null

    fun observeState(): Observable<RecoverState> {
        return stateSubject
    }

    fun fetchDeletedContacts(): Single<List<ContactItem>> {
        // A new FetchDeletedContacts is created for each call, and the io scheduler keeps its
        // blocking calls off the caller's thread.
        return Single.create(FetchDeletedContacts())
            .subscribeOn(Schedulers.io())
    }

    fun recover(contacts: List<ContactItem>) {
        Logger.getDefaultLogger().verbose(LOG_TAG, "Starting recovering contacts: ${contacts.size}")
        // A previous run is disposed without emitting None, so observers move straight on to the
        // new run's states.
        disposable?.dispose()
        disposable =
            Observable.create(RecoverOnSubscribe(contacts))
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onNext = { stateSubject.onNext(it) },
                    onError = {
                        Logger.getDefaultLogger().error(LOG_TAG, "Error recovering contacts", it)
                        stateSubject.onNext(RecoverState.Failed(it))
                    },
                    onComplete = {
                        Logger.getDefaultLogger().verbose(LOG_TAG, "Recover contacts completed")
                        stateSubject.onNext(RecoverState.Completed)
                    }
                )
    }

    fun cancel() {
        // None is emitted only if a run was still active; after dispose, that run sends neither
        // Completed nor Failed.
        if (disposable?.isDisposed == false) {
            Logger.getDefaultLogger().verbose(LOG_TAG, "Cancelling recover")
            disposable?.dispose()
            stateSubject.onNext(RecoverState.None)
        }
        disposable = null
    }

    fun logout() {
        Logger.getDefaultLogger().info(LOG_TAG, "Logging out")
        cancel()
    }

    companion object {
        private const val LOG_TAG = "CnRecoverProc"
    }
}
