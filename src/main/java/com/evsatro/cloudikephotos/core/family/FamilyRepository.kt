/*
 * Gives callers the family data and keeps it in step with the server. syncFamily starts at most
 * one background fetch at a time and hands the same Completable to every caller until that fetch
 * ends. observeFamily and observeFamilyMembers map the database streams into item types. The
 * remote service and the database are each built lazily on first use. syncSubject is the only
 * shared sync state: it is read and written under synchronized(this) and cleared when its fetch
 * terminates.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.util.Optional
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import okhttp3.logging.HttpLoggingInterceptor

class FamilyRepository {
    companion object {
        private const val TAG = "PhFamily"

        /**
         * Only the first row counts; an empty list gives an Optional holding null.
         */
        private fun List<FamilyEntity>.toFamilyItem(): Optional<FamilyItem> {
            return Optional(firstOrNull()?.toFamilyItem())
        }

        private fun List<FamilyMemberEntity>.toFamilyMemberItems(): List<FamilyMemberItem> {
            return map { it.toFamilyMemberItem() }
        }
    }

    /**
     * Built once on first use; every request and response line is logged under TAG.
     */
    val evsatroService: PhotosApi by lazy {
        val loggingInterceptor = HttpLoggingInterceptor { Logger.getDefaultLogger().debug(TAG, it) }
            .setLevel(HttpLoggingInterceptor.Level.BASIC)
        val httpClient = PhotoManager.createHttpClientBuilder()
            .addInterceptor(loggingInterceptor)
            .build()
        PhotoManager.createRetrofitBuilder()
            .client(httpClient)
            .build()
            .create(PhotosApi::class.java)
    }

    private val database: PhotoDatabase by lazy {
        PhotoManager.getDatabase(false)
    }

    val familyStore = FamilyOperations()

    // Thread Synchronization
    @Volatile
    private var syncSubject: CompletableSubject? = null

    @Volatile
    private var syncDisposable: Disposable? = null

    /**
     * A caller that arrives while a fetch is running gets the same subject, so all callers see one
     * outcome. For example, two calls before completion both return subject A. A call made after A
     * completes or fails gets a new subject B and starts a new fetch.
     */
    fun syncFamily(): Completable {
        synchronized(this) {
            syncSubject.let { subject ->
                // Start a new sync only when none exists or the previous one has terminated
                if (subject == null || subject.hasComplete() || subject.hasThrowable()) {
                    // Assigned before subscribing; the terminal handlers below signal this subject
                    // and clear the field only while it still holds it.
                    val newSubject = CompletableSubject.create()
                    syncSubject = newSubject
                    // The blocking network and database work in FetchFamilyWithMembers runs on the
                    // io scheduler, so this method returns without waiting.
                    val completable = Completable.create(FetchFamilyWithMembers(evsatroService))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .doFinally {
                            synchronized(this) {
                                // The identity check stops an older fetch from clearing a newer
                                // subject that replaced it.
                                if (syncSubject === newSubject) syncSubject = null
                            }
                        }
                    syncDisposable = completable.subscribeBy(onError = {
                        synchronized(this) {
                            // The subject is signalled under the lock, so a concurrent syncFamily
                            // sees either a live subject or one already terminated or cleared.
                            newSubject.onError(it)
                            if (syncSubject === newSubject) syncSubject = null
                        }
                    }, onComplete = {
                        synchronized(this) {
                            newSubject.onComplete()
                            if (syncSubject === newSubject) syncSubject = null
                        }
                    })
                    // Returned before the fetch finishes; callers subscribe to learn the result.
                    return newSubject
                }
                return subject
            }
        }
    }

    /**
     * Emits an Optional holding null while no family is stored.
     */
    fun observeFamily(): Observable<Optional<FamilyItem>> {
        return database.familyDao().observeFamilies().map {
            it.toFamilyItem()
        }
    }

    fun observeFamilyMembers(): Observable<List<FamilyMemberItem>> {
        return database.familyDao().observeMembers().map {
            it.toFamilyMemberItems()
        }
    }

    /**
     * Runs on the calling thread.
     */
    fun clearFamily() {
        database.familyDao().clearFamilyAndMembers()
        Logger.getDefaultLogger().info(TAG, "Family cleared")
    }
}
