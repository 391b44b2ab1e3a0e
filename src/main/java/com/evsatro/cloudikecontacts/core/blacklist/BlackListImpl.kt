/*
 * Keeps a live list of account items mirrored from the account store, and runs reloads and
 * enable/disable updates on the IO scheduler. Store emissions flow into a BehaviorSubject, so
 * subscribers to accounts get the latest list at once, starting with an empty list. A reload
 * fetches accounts through ContactAccountSingle and saves them to the store, which then feeds the
 * subject. Each background job's disposable goes into a shared CompositeDisposable, which
 * stopBackup clears along with the store subscription.
 */
package com.evsatro.cloudikecontacts.core.blacklist

import com.evsatro.cloudikecontacts.config.Logger
import com.evsatro.cloudikecontacts.core.data.dto.AccountItem
import com.evsatro.cloudikecontacts.core.repository.ContactAccountSingle
import com.evsatro.cloudikecontacts.core.repository.ContactAccountStore
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.CompletableSubject
import javax.inject.Inject

class BlackListImpl @Inject constructor(
    private val logger: Logger,
    private val contactAccountRepository: ContactAccountSingle,
    private val dataBaseRepository: ContactAccountStore
) : BlackList {

    companion object {
        private const val TAG = "BlackListImpl"
    }

    /**
     * Shared by concurrent callers of reloadAccounts; null until the first reload, and replaced
     * only after the previous one has completed or failed.
     */
    @Volatile
    private var reloadSubject: CompletableSubject? = null
    /**
     * Collects the running reload and update jobs so that stopBackup can cancel them together.
     */
    @Volatile
    private var disposables = CompositeDisposable()

    private val accountsSubject = BehaviorSubject.createDefault(emptyList<AccountItem>())
    private val accountsObservable: Observable<List<AccountItem>> = accountsSubject
    override val accounts: Observable<List<AccountItem>>
        get() = accountsObservable

    /**
     * Subscribes while the object is being built, and each store emission replaces the list that
     * accounts subscribers see.
     */
    private val accountsDisposable = dataBaseRepository.observeAccounts()
        .map { list -> list.map { it.accountDto } }
        .subscribe(accountsSubject::onNext)

    @Synchronized
    override fun reloadAccounts(): Completable {
        // True when no subject exists yet (null != false) or the last one has finished, so a
        // second call during a running reload gets the same subject and starts no new fetch.
        if (reloadSubject?.let { it.hasComplete() || it.hasThrowable() } != false) {
            reloadSubject = CompletableSubject.create()
            val reloadDisposable = Single.create(contactAccountRepository)
                .doOnSuccess(dataBaseRepository::saveAccounts)
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        logger.error(TAG, "Error when account list reload", it)
                        reloadSubject?.onError(it)
                    },
                    onComplete = {
                        logger.debug(TAG, "List reload has been completed")
                        reloadSubject?.onComplete()
                    })
            disposables.add(reloadDisposable)
        }
        return reloadSubject!!
    }

    override fun setAccountsEnabled(enabled: Boolean, accountTypes: List<String>): Completable {
        // Returned in place of the work itself, so the update starts at once even if the caller
        // never subscribes.
        val doSubject = CompletableSubject.create()
        val setAccountsDisposable = Completable.create { emitter ->
            dataBaseRepository.removeAccounts(enabled, accountTypes)
            logger.debug(TAG, "All accounts with ids $accountTypes had enabled=$enabled")
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    logger.error(TAG, "Error setting accounts accounts with ids $accountTypes enabled=$enabled", it)
                    doSubject.onError(it)
                },
                onComplete = {
                    doSubject.onComplete()
                }
            )
        disposables.add(setAccountsDisposable)
        return doSubject
    }

    override fun stopBackup(): Completable {
        // None of this runs until the returned Completable is subscribed.
        return Completable.create { emitter ->
            dataBaseRepository.clearAccounts()
            disposables.clear()
            accountsDisposable.dispose()
            emitter.onComplete()
        }
    }
}
