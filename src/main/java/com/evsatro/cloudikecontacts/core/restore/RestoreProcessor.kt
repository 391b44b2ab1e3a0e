/*
 * Runs contact restores and publishes their progress as a stream of RestoreState values, starting
 * at None. fetchBooks gives a cold Single that lists the available books on the io scheduler.
 * restore starts RestoreOnSubscribe on the io scheduler, after disposing any earlier run. It
 * forwards each emitted state, then ends with Completed or Failed. cancelRestore and logout stop a
 * running restore and reset the state to None, so at most one restore feeds the subject at a time.
 */
package com.evsatro.cloudikecontacts.core.restore

import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.lang.System.currentTimeMillis

class RestoreProcessor {
    sealed class RestoreState {
        object None : RestoreState()
        /**
         * Two Processing values with the same step and progress are equal. hashCode mixes the same
         * two fields.
         */
        class Processing(val restoreStep: RestoreStep, val progress: Float) : RestoreState() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Processing) return false

                if (restoreStep != other.restoreStep) return false
                // Boxed comparison: NaN equals NaN, -0.0 differs from 0.0
                if (progress.compareTo(other.progress) != 0) return false

                return true
            }

            override fun hashCode(): Int {
                var result = restoreStep.hashCode()
                // Float.hashCode agrees with compareTo: NaN hashes alike, while 0.0 and -0.0 hash
                // differently.
                result = 31 * result + progress.hashCode()
                return result
            }

            override fun toString(): String {
                return "Processing(restoreStep=$restoreStep, progress=$progress)"
            }
        }

        object Completed : RestoreState()
        /**
         * Equality goes through the throwable's own equals, which for most exceptions is identity.
         */
        class Failed(val throwable: Throwable) : RestoreState() {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is Failed) return false

                if (throwable != other.throwable) return false

                return true
            }

            override fun hashCode(): Int {
                return throwable.hashCode()
            }

            override fun toString(): String {
                return "Failed(throwable=$throwable)"
            }
        }
    }

    enum class RestoreStep {
        COLLECTING,
        UPLOADING,
        PROCESSING,
        DOWNLOADING,
        ADDING
    }


    /**
     * Volatile makes the reference written by restore or cancelRestore visible to reads on other
     * threads.
     */
    @Volatile
    private var restoreDisposable: Disposable? = null
    /**
     * New subscribers receive the latest state at once, so a screen that subscribes mid-restore
     * sees the current step.
     */
    private val stateSubject = BehaviorSubject.createDefault<RestoreState>(RestoreState.None)

    /**
     * Exposed as a read-only Observable so only this class pushes states.
     */
    val state: Observable<RestoreState>
        get() = stateSubject

    /**
     * Each subscription runs a new full fetch. It uses io because the fetch blocks per page.
     */
    fun fetchBooks(): Single<List<BookItem>> {
        return Single.create(FetchBooksOnSubscribe())
            .subscribeOn(Schedulers.io())
    }

    fun restore(books: List<BookItem>) {
        val startTime = currentTimeMillis()
        Logger.getDefaultLogger().info(TAG, "Starting restore from books: $books")
        // Disposing the earlier run stops its callbacks, so its states cannot mix with the new
        // run's states.
        restoreDisposable?.dispose()
        restoreDisposable = Observable.create(RestoreOnSubscribe(books))
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.getDefaultLogger().error(TAG, "Error restoring contacts", it)
                    stateSubject.onNext(RestoreState.Failed(it))
                },
                onComplete = {
                    Logger.getDefaultLogger().info(TAG, "Restore contacts completed ${(currentTimeMillis() - startTime) / 1000} sec")
                    stateSubject.onNext(RestoreState.Completed)
                },
                onNext = {
                    stateSubject.onNext(it)
                })
    }

    fun cancelRestore() {
        // When a restore ends, its observer is already disposed, so cancelling then leaves
        // Completed or Failed in place instead of resetting to None.
        if (restoreDisposable?.isDisposed == false) {
            Logger.getDefaultLogger().info(TAG, "Cancelling restore")
            restoreDisposable?.dispose()
            stateSubject.onNext(RestoreState.None)
        }
        restoreDisposable = null
    }

    fun logout() {
        Logger.getDefaultLogger().debug(TAG, "Logging out")
        // If no restore is running, the current state is kept.
        cancelRestore()
    }

    companion object {
        private const val TAG = "CnRestoreProc"
    }
}
