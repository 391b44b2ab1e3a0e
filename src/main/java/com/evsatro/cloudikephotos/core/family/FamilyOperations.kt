/*
 * Runs family account actions against the remote photos API and mirrors each result in the local
 * database. Each public method creates a CompletableSubject, subscribes an Rx chain on the io
 * scheduler with retry and REST error mapping, and forwards the outcome to that subject. The work
 * therefore starts at call time, even if the caller never subscribes to the returned Completable.
 * All subscriptions share one CompositeDisposable, so after dispose() any new subscription added
 * to it is disposed at once. Deleting and clearing a family both end in clearFamilyImpl, which
 * stops family timeline, albums and search around the database wipe.
 */
package com.evsatro.cloudikephotos.core.family

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.dto.FamilyCreateReq
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import okhttp3.logging.HttpLoggingInterceptor

class FamilyOperations {

    /**
     * Built on first use from a PhotoManager client with BASIC HTTP logging sent to the default
     * logger under TAG, then bound to PhotosApi through Retrofit.
     */
    private val evsatroService: PhotosApi by lazy {
        val client = PhotoManager.createHttpClientBuilder()
            .addInterceptor(HttpLoggingInterceptor { message ->
                Logger.getDefaultLogger().info(TAG, message)
            }.setLevel(HttpLoggingInterceptor.Level.BASIC))
            .build()
        PhotoManager.createRetrofitBuilder()
            .client(client)
            .build()
            .create(PhotosApi::class.java)
    }

    private val database: PhotoDatabase by lazy { PhotoManager.getDatabase(false) }

    /**
     * Holds every subscription this class starts, so dispose() can cancel all of them together.
     */
    private val disposables = CompositeDisposable()

    fun createFamily(name: String, isOpen: Boolean): Completable {
        val subject = CompletableSubject.create()
        val req = FamilyCreateReq(name = name, isOpened = isOpen)

        // The created family is passed to FamilyDaoHelper with an empty member list inside
        // doOnSuccess, so the subject completes only after that step returns.
        disposables += evsatroService.createFamily(
            PhotoManager.token,
            PhotoManager.getUserOrFamilyId(false),
            req
        ).withRetry().mapRestErrors().doOnSuccess { familyDto ->
            database.runThrottled {
                FamilyDaoHelper.updateFamily(familyDto, emptyList(), database.familyDao())
            }
        }.subscribeOn(Schedulers.io())
            .subscribeBy(onError = { subject.onError(it) }, onSuccess = { subject.onComplete() })

        return subject
    }

    /**
     * Deletes the family owned by the current user on the server, then clears the local family data.
     */
    fun fetchFamily(): Completable {
        val subject = CompletableSubject.create()

        disposables += evsatroService.getFamilies(
            PhotoManager.token,
            PhotoManager.getUserOrFamilyId(false)
        ).withRetry().mapRestErrors().flatMap { familyListDto ->
            familyListDto.embedded.families.firstOrNull().let { familyDto ->
                if (familyDto == null) {
                    Single.error(FamilyNotFoundException())
                } else if (familyDto.ownerId.toString() != PhotoManager.getUserOrFamilyId(false)) {
                    Single.error(IllegalStateException("You are not the owner of the family!"))
                } else {
                    evsatroService.deleteFamilyCloud(
                        PhotoManager.token,
                        familyDto.id
                    ).withRetry().mapRestErrors()
                }
            }
        }.flatMapCompletable { clearFamilyImpl() }.subscribeOn(Schedulers.io())
            .subscribeBy(onError = { throwable -> subject.onError(throwable) }, onComplete = { subject.onComplete() })

        return subject
    }

    fun removeMembers(members: List<FamilyMemberItem>): Completable {
        val subject = CompletableSubject.create()
        // Copies the list so later changes to the caller's list do not change which members are
        // processed.
        val memberList = ArrayList(members)

        disposables += Observable.fromIterable(memberList)
            .flatMapSingle { member ->
                Logger.getDefaultLogger().info(
                    TAG,
                    "Deleting family member: family id: ${member.familyId}, member: $member"
                )
                evsatroService.deleteFamilyMember(
                    PhotoManager.token,
                    PhotoManager.getUserOrFamilyId(false),
                    member.familyId,
                    member.id
                )
                    .withRetry()
                    .mapRestErrors()
                    .doOnSuccess {
                        // The local row is removed only after the server confirms that member's
                        // deletion.
                        database.familyDao().deleteFamilyById(member.id)
                        Logger.getDefaultLogger().info(
                            TAG,
                            "Family member deleted: family id: ${member.familyId}, member: $member"
                        )
                    }
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { subject.onError(it) }, onComplete = { subject.onComplete() })

        return subject
    }

    fun clearFamily(): Completable {
        val subject = CompletableSubject.create()

        // Performs the same local reset as a server-side delete, without contacting the server.
        disposables += clearFamilyImpl()
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { subject.onError(it) }, onComplete = { subject.onComplete() })

        return subject
    }

    // Stops the family timeline, albums and search, wipes the stored family data and starts them again.
    private fun clearFamilyImpl(): Completable {
        // All steps run in order on the subscribing thread. Timeline, albums and search are
        // stopped before the family tables are wiped and restarted only afterwards. If any step
        // throws, Completable.create reports an error and skips the remaining steps.
        return Completable.create { emitter ->
            PhotoManager.familyTimeline.apply {
                stopScanning()
                clearTimeline()
            }
            PhotoManager.familyAlbums.apply {
                cancelSync()
                disposeAlbumRequests()
                clearAlbums()
            }
            PhotoManager.familySearch.cancelSearch()
            database.familyDao().clearFamilyAndMembers()
            PhotoManager.familyTimeline.scanBackend(false)
            PhotoManager.familyAlbums.syncAlbums()
            PhotoManager.familySearch.clearCache()
            emitter.onComplete()
        }
    }

    /**
     * Disposing cancels any running chains, and their subjects then never terminate, so callers
     * still waiting on them get no event.
     */
    fun dispose() {
        disposables.dispose()
    }

    private companion object {
        private const val TAG = "PhFamilyOpers"
    }
}
