/*
 * Runs album changes (create, delete, edit, add photos and remove photos) against the photos
 * service and the local photo database, each as an RxJava chain subscribed on the io scheduler.
 * Each public method copies its input and starts its chain at once. It then wraps the Disposable
 * and a result subject in an operation object keyed by a random UUID, and keeps that object in a
 * shared map until the chain succeeds or fails. Callers see the outcome through the subject, not
 * through the chain itself. Create and add first force-upload the chosen photos and call the
 * service, then refresh the album and read the final album item from the database. The isShared
 * flag picks the family or user database, id and album list for every call.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.media.create

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.PhotoDatabase
import com.evsatro.cloudikephotos.core.data.composite.AlbumWithCoverDto
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem.AlbumType
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.data.entity.AlbumEntity
import com.evsatro.cloudikephotos.core.data.entity.PhotoMasterEntity
import com.evsatro.cloudikephotos.media.PhotosApi
import com.evsatro.cloudikephotos.remote.mapRestErrors
import com.evsatro.cloudikephotos.remote.withRetry
import com.evsatro.cloudikephotos.remote.dto.AlbumCreateReq
import com.evsatro.cloudikephotos.remote.dto.AlbumDto
import com.evsatro.cloudikephotos.util.toFlagSuffix
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.SingleSubject
import java.util.UUID

/**
 * Holds the in-flight album operations for one scope, user or family as chosen by isShared. The
 * operations map is the only mutable shared state, and it is touched only inside
 * synchronized(operations). The lock is needed because success and error callbacks run on io
 * threads, while registration and cancellation run on the caller's thread.
 */
@Suppress("CheckResult", "unused")
class AlbumOperations internal constructor(private val isShared: Boolean) {
    /**
     * Log tag suffixed from isShared, so user and family instances write distinguishable log
     * lines.
     */
    private val tag = "PhAlbumOpers${isShared.toFlagSuffix()}"
    /**
     * Service client built on first use and reused by every chain here, including the helper
     * objects that receive it as a parameter.
     */
    val evsatroService: PhotosApi by lazy { PhotosApi.create() }
    /**
     * Pending operations keyed by operation id, with insertion order kept, so cancelAllOperations
     * disposes the oldest first; entries leave on success, failure or cancellation.
     */
    private val operations = LinkedHashMap<String, Operation>()
    /**
     * Resolved lazily, so the database for this scope is first obtained when a chain step needs
     * it, which happens on an io thread.
     */
    private val photoDatabase: PhotoDatabase by lazy {
        PhotoManager.getDatabase(isShared)
    }

    /**
     * Creates an album and fills it with the given photos in a fixed order: force-upload, create
     * the empty album, fetch its properties, add photos by backend id, fetch the full album, then
     * read the AlbumItem from the database. Returns at once, and the result arrives through the
     * operation's SingleSubject.
     */
    fun createAlbum(
        description: String,
        type: AlbumType,
        sharedForEdit: Boolean,
        photoList: List<PhotoItem>
    ): OperationCreateAlbum {
        // Copy of the caller's list, so later changes to that list do not affect the upload or the
        // list stored in the operation.
        val photoIdList = ArrayList<PhotoItem>(photoList.size).apply { addAll(photoList) }
        val subject = SingleSubject.create<AlbumItem>()
        val operationId = UUID.randomUUID().toString()

        Logger.getDefaultLogger().info(
            tag,
            "Starting to create album with description: '$description', type: '$type', isSharedForEdit: '$sharedForEdit', operationId: '$operationId', photos: $photoList"
        )

        // Seeded with photos that already have a backend id. createEmptyAlbum later adds the ids
        // of uploaded photos to this same set, and addItemsToNewAlbum reads it after that, so the
        // set is shared across chain steps in that order. Being a set, an id seen twice is sent
        // once: photo A with b1 plus photo B uploaded as b2 gives {b1, b2}, even if the upload
        // also reports A as b1.
        val itemIdsForAddition = HashSet<String>(photoIdList.size).apply {
            photoIdList.forEach {
                if (it.backendId != null) {
                    add(it.backendId!!)
                }
            }
        }

        // Upload comes first, so a failed upload ends the chain before any album is created on the
        // server.
        val disposable = PhotoManager
            .uploadManager
            .prepareForceUpload(photoIdList)
            .flatMap { uploadedPhotoEntities ->
                createEmptyAlbum(
                    description,
                    type,
                    sharedForEdit,
                    operationId,
                    itemIdsForAddition,
                    uploadedPhotoEntities
                )
            }
            .flatMap { fetchAlbumProperties(it) }
            .flatMap { addItemsToNewAlbum(itemIdsForAddition, it) }
            .flatMap { fetchAlbumFull(it) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { album ->
                    Logger.getDefaultLogger().info(tag, "Operation succeeded '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onSuccess(album)
                },
                onError = { error ->
                    Logger.getDefaultLogger().info(tag, "Operation failed '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onError(error)
                }
            )

        // The operation keeps the copied photo list next to the subject, so callers can see which
        // photos it covers.
        val operation = OperationCreateAlbum(operationId, disposable, photoIdList, subject)
        // With subscribeOn(io), the chain may already have finished, run its callback and removed
        // its id before this line runs. A finished observer reports isDisposed, so this check
        // keeps a completed operation out of the map. The same lock guards both the removal and
        // this insert.
        synchronized(operations) { if (!disposable.isDisposed) operations[operation.id] = operation }
        Logger.getDefaultLogger().info(tag, "Operation created and added $operation")
        return operation
    }

    /**
     * First adds the backend ids of the uploaded photos to itemIdsForAddition, a side effect that
     * addItemsToNewAlbum depends on. It then asks the service to create an album with the
     * description, type and edit-sharing flag, passing the call through withRetry and then
     * mapRestErrors. Finally it maps the response to an AlbumEntity.
     */
    private fun createEmptyAlbum(
        description: String,
        type: AlbumType,
        sharedForEdit: Boolean,
        operationId: String,
        itemIdsForAddition: HashSet<String>,
        uploadedPhotoEntities: List<PhotoMasterEntity>
    ): Single<AlbumEntity> {
        // Photos still without a backend id after upload are skipped and never reach the album.
        uploadedPhotoEntities.forEach {
            if (it.backendId != null) {
                itemIdsForAddition.add(it.backendId!!)
            }
        }

        val requestBody = AlbumCreateReq(
            description = description,
            type = type.value,
            isShareEdit = sharedForEdit
        )
        Logger.getDefaultLogger().info(tag, "Creating empty album (operId '$operationId'), $requestBody")

        return evsatroService
            .createAlbum(
                accessToken = PhotoManager.token,
                userId = PhotoManager.getUserOrFamilyId(isShared),
                album = requestBody
            )
            .withRetry()
            .mapRestErrors()
            .map { album ->
                onAlbumCreated(operationId, album)
            }
    }

    /**
     * Converts the server DTO with AlbumEntityMapper and logs it; nothing is written to the
     * database here.
     */
    private fun onAlbumCreated(operationId: String, album: AlbumDto): AlbumEntity {
        val newAlbum = AlbumEntityMapper.run { album.toEntity() }
        Logger.getDefaultLogger().info(tag, "New album created (operId '$operationId'), $newAlbum")
        return newAlbum
    }

    /**
     * Wraps FetchAlbumContentOnSubs in PROPERTIES_ONLY mode for the new album id. Single.create
     * defers the fetch until the chain subscribes to it, on the io thread.
     */
    private fun fetchAlbumProperties(album: AlbumEntity): Single<AlbumEntity> {
        return Single.create(
            FetchAlbumContentOnSubs(
                album.id,
                FetchAlbumContentOnSubs.RefreshMode.PROPERTIES_ONLY,
                isShared,
                evsatroService,
                photoDatabase
            )
        )
    }

    /**
     * With no ids, the service call is skipped and the album passes through unchanged. For
     * example, an empty photo list yields an empty album and no add request.
     */
    private fun addItemsToNewAlbum(
        itemIdsForAddition: HashSet<String>,
        newAlbum: AlbumEntity
    ): Single<AlbumEntity> {
        return if (itemIdsForAddition.isEmpty()) {
            Logger.getDefaultLogger().info(tag, "No photos to add to album $newAlbum")
            Single.just(newAlbum)
        } else {
            Single.create(
                AddPhotosToAlbum(
                    newAlbum.id,
                    itemIdsForAddition.toList(),
                    isShared,
                    evsatroService,
                    photoDatabase
                )
            )
        }
    }

    /**
     * Runs a FULL fetch of the album, then maps the resulting entity to the AlbumItem read from
     * the local database.
     */
    private fun fetchAlbumFull(newAlbum: AlbumEntity): Single<AlbumItem> {
        return Single
            .create(
                FetchAlbumContentOnSubs(
                    newAlbum.id, FetchAlbumContentOnSubs.RefreshMode.FULL,
                    isShared, evsatroService, photoDatabase
                )
            )
            .map { loadAlbumItem(it) }
    }

    /**
     * Looks the album up by id; a missing row throws AlbumNotFoundException inside map, which
     * fails the chain and reaches the subject's onError.
     */
    private fun loadAlbumItem(album: AlbumEntity): AlbumItem {
        return photoDatabase
            .albumDao()
            .getAlbumItem(album.id)
            ?.toAlbumItem() ?: throw AlbumNotFoundException(album.id)
    }

    /**
     * Deletes each album on the server and then clears its contents locally. Once all deletions
     * succeed, it refreshes the album list for this scope.
     */
    fun deleteAlbums(albumIdList: List<String>): OperationDeleteAlbums {
        // Copy of the caller's list, which is also stored in the returned operation.
        val albumIds = ArrayList<String>(albumIdList.size).apply { addAll(albumIdList) }
        val subject = CompletableSubject.create()
        val operationId = UUID.randomUUID().toString()

        Logger.getDefaultLogger().info(
            tag,
            "Starting to delete albums (operId '$operationId'), album ids: $albumIdList"
        )

        // flatMapSingle subscribes to every backend deletion without waiting for earlier ones, so
        // local clears follow the order in which server calls complete, not the order of
        // albumIdList. The first failure ends the chain, while albums already deleted stay deleted
        // and the refresh is skipped. An empty id list completes at once, still refreshes, and
        // completes the subject.
        val disposable = Observable
            .fromIterable(albumIds)
            .flatMapSingle { albumId -> deleteAlbumOnBackend(operationId, albumId) }
            .doOnNext { albumId -> deleteAlbumFromLocalDb(operationId, albumId) }
            .doOnComplete {
                // Reached only after every album was deleted on the server and cleared locally,
                // and it runs before the subject completes.
                refreshAlbumList()
            }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onComplete = {
                    Logger.getDefaultLogger().info(tag, "Operation succeeded '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onComplete()
                },
                onError = { error ->
                    Logger.getDefaultLogger().info(tag, "Operation failed '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onError(error)
                }
            )

        val operation = OperationDeleteAlbums(operationId, disposable, albumIds, subject)
        synchronized(operations) { if (!disposable.isDisposed) operations[operation.id] = operation }
        Logger.getDefaultLogger().info(tag, "Operation created and added $operation")
        return operation
    }

    /**
     * Turns the completion of the delete call into the album id, so the next step knows which
     * album to clear locally.
     */
    private fun deleteAlbumOnBackend(operationId: String, albumId: String): Single<String> {
        Logger.getDefaultLogger().info(tag, "Deleting album on backend (operId '$operationId'), album $albumId")
        return evsatroService
            .deleteAlbum(
                accessToken = PhotoManager.token,
                userId = PhotoManager.getUserOrFamilyId(isShared),
                albumId = albumId
            )
            .toSingleDefault(albumId)
            .withRetry()
            .mapRestErrors()
    }

    /**
     * Runs inside doOnNext, so an exception from clearAlbumContents fails the whole delete
     * operation.
     */
    private fun deleteAlbumFromLocalDb(operationId: String, albumId: String) {
        Logger.getDefaultLogger().info(tag, "Deleting album from local db (operId '$operationId'), album $albumId")
        photoDatabase.albumDao().clearAlbumContents(albumId)
    }

    /**
     * Chooses the family or user album list by isShared and asks it to sync.
     */
    private fun refreshAlbumList() {
        if (isShared) {
            PhotoManager.familyAlbums.syncAlbums()
        } else {
            PhotoManager.albums.syncAlbums()
        }
    }

    /**
     * Updates an album's description, type and edit-sharing flag, with no photo changes. From the
     * server's reply only the id is used, for a PROPERTIES_ONLY fetch, and the returned AlbumItem
     * is read from the local database afterwards.
     */
    fun editAlbum(
        albumId: String,
        description: String,
        type: AlbumType,
        sharedForEdit: Boolean
    ): OperationEditAlbum {
        val subject = SingleSubject.create<AlbumItem>()
        val operationId = UUID.randomUUID().toString()

        // Same request type as album creation, so an edit always sends all three fields together.
        val requestBody = AlbumCreateReq(
            description = description,
            type = type.value,
            isShareEdit = sharedForEdit
        )

        Logger.getDefaultLogger().info(
            tag,
            "Starting to edit album (operId '$operationId'), albumId: '$albumId', request: $requestBody"
        )

        val disposable = evsatroService
            .updateAlbum(
                accessToken = PhotoManager.token,
                userId = PhotoManager.getUserOrFamilyId(isShared),
                albumId = albumId,
                request = requestBody
            )
            .withRetry()
            .mapRestErrors()
            .flatMap { album -> fetchAlbumPropertiesFromDto(album) }
            .flatMap { album -> getAlbumFromLocalDb(operationId, album) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { album ->
                    Logger.getDefaultLogger().info(tag, "Operation succeeded '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onSuccess(album.toAlbumItem())
                },
                onError = { error ->
                    Logger.getDefaultLogger().info(tag, "Operation failed '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onError(error)
                }
            )

        val operation = OperationEditAlbum(operationId, disposable, subject)
        synchronized(operations) { if (!disposable.isDisposed) operations[operation.id] = operation }
        Logger.getDefaultLogger().info(tag, "Operation created and added $operation")
        return operation
    }

    /**
     * Only the id of the server response is used; its other fields are ignored and the properties
     * are fetched again.
     */
    private fun fetchAlbumPropertiesFromDto(updatedAlbum: AlbumDto): Single<AlbumEntity> {
        return Single.create(
            FetchAlbumContentOnSubs(
                updatedAlbum.id,
                FetchAlbumContentOnSubs.RefreshMode.PROPERTIES_ONLY,
                isShared,
                evsatroService,
                photoDatabase
            )
        )
    }

    /**
     * Returns Single.error instead of throwing, so a missing album row is logged as a warning and
     * then fails the chain through its normal error path.
     */
    private fun getAlbumFromLocalDb(
        operationId: String,
        album: AlbumEntity
    ): Single<AlbumWithCoverDto> {
        Logger.getDefaultLogger().info(tag, "Getting album from local db (operId '$operationId'), album $album")
        return photoDatabase
            .albumDao()
            .getAlbumItem(album.id)
            ?.let { albumDto -> Single.just(albumDto) } ?: run {
            Logger.getDefaultLogger().warn(tag, "Album not found in local db (operId '$operationId'), album $album")
            Single.error(AlbumNotFoundException(album.id))
        }
    }

    /**
     * Adds photos to an existing album in this order: force-upload, require the album in the local
     * database, add by backend id, then run an INCREMENTAL fetch and a database read to supply the
     * result.
     */
    fun addPhotosToAlbum(
        albumId: String,
        photoList: List<PhotoItem>
    ): OperationAddPhotos {
        val photoIdList = ArrayList<PhotoItem>(photoList.size).apply { addAll(photoList) }
        val subject = SingleSubject.create<AlbumItem>()
        val operationId = UUID.randomUUID().toString()

        Logger.getDefaultLogger().info(
            tag,
            "Starting to add photos to album '$albumId', operationId: '$operationId', photos: $photoList"
        )

        // Seeded with known backend ids. loadAlbumEntity adds the uploaded ones to this same set
        // before addPhotosToExistingAlbum reads it.
        val itemIdsForAddition = HashSet<String>(photoIdList.size).apply {
            photoIdList.forEach {
                if (it.backendId != null) {
                    add(it.backendId!!)
                }
            }
        }

        val disposable = PhotoManager
            .uploadManager
            .prepareForceUpload(photoIdList)
            .flatMap { uploadedPhotoEntities ->
                loadAlbumEntity(albumId, itemIdsForAddition, uploadedPhotoEntities)
            }
            .flatMap { album -> addPhotosToExistingAlbum(itemIdsForAddition, album) }
            .flatMap { album -> refreshAlbumIncremental(album) }
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { album ->
                    Logger.getDefaultLogger().info(tag, "Operation succeeded '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onSuccess(album)
                },
                onError = { error ->
                    Logger.getDefaultLogger().info(tag, "Operation failed '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onError(error)
                }
            )

        val operation = OperationAddPhotos(operationId, disposable, photoIdList, subject)
        synchronized(operations) { if (!disposable.isDisposed) operations[operation.id] = operation }
        Logger.getDefaultLogger().info(tag, "Operation created and added $operation")
        return operation
    }

    /**
     * Besides completing itemIdsForAddition, requires the album to exist in the local database. If
     * it does not, the chain fails with AlbumNotFoundException after the upload but before any add
     * request.
     */
    private fun loadAlbumEntity(
        albumId: String,
        itemIdsForAddition: HashSet<String>,
        uploadedPhotoEntities: List<PhotoMasterEntity>
    ): Single<AlbumEntity> {

        uploadedPhotoEntities.forEach {
            if (it.backendId != null) {
                itemIdsForAddition.add(it.backendId!!)
            }
        }

        return photoDatabase.albumDao()
            .getAlbum(albumId)
            ?.let { Single.just(it) }
            ?: Single.error(AlbumNotFoundException(albumId))
    }

    /**
     * Same rule as addItemsToNewAlbum: an empty id set skips the add request and passes the album
     * through.
     */
    private fun addPhotosToExistingAlbum(
        itemIdsForAddition: HashSet<String>,
        newAlbum: AlbumEntity
    ): Single<AlbumEntity> {
        return if (itemIdsForAddition.isEmpty()) {
            Logger.getDefaultLogger().info(tag, "No photos to add to album $newAlbum")
            Single.just(newAlbum)
        } else {
            Single.create(
                AddPhotosToAlbum(
                    newAlbum.id,
                    itemIdsForAddition.toList(),
                    isShared,
                    evsatroService,
                    photoDatabase
                )
            )
        }
    }

    /**
     * Fetches the album in INCREMENTAL mode, then maps the entity to the AlbumItem found in the
     * database.
     */
    private fun refreshAlbumIncremental(newAlbum: AlbumEntity): Single<AlbumItem> {
        return Single
            .create(
                FetchAlbumContentOnSubs(
                    newAlbum.id, FetchAlbumContentOnSubs.RefreshMode.INCREMENTAL,
                    isShared, evsatroService, photoDatabase
                )
            )
            .map { findAlbumItemAfterFetch(it) }
    }

    /**
     * Same lookup as loadAlbumItem: a missing row throws AlbumNotFoundException, which fails the
     * chain.
     */
    private fun findAlbumItemAfterFetch(album: AlbumEntity): AlbumItem {
        val albumToReturn = photoDatabase
            .albumDao()
            .getAlbumItem(album.id)
        return if (albumToReturn != null) {
            albumToReturn.toAlbumItem()
        } else {
            throw AlbumNotFoundException(album.id)
        }
    }

    /**
     * Removes photos by backend id with RemovePhotosFromAlbum, then fetches incrementally and
     * reads the updated item. There is no upload step, so photos without a backend id are left
     * out. If none has one, RemovePhotosFromAlbum still runs with an empty list.
     */
    fun removePhotosFromAlbum(
        albumId: String,
        photoList: List<PhotoItem>
    ): OperationRemovePhotos {
        val photoIdList = ArrayList<PhotoItem>(photoList.size).apply { addAll(photoList) }
        val subject = SingleSubject.create<AlbumItem>()
        val operationId = UUID.randomUUID().toString()

        Logger.getDefaultLogger().info(
            tag,
            "Starting to remove photos from album '$albumId', operationId: '$operationId', photos: $photoList"
        )

        // A list rather than a set, so duplicate backend ids in photoList are passed on as they
        // are.
        val itemIdsForRemoval = ArrayList<String>(photoIdList.size).apply {
            photoIdList.forEach {
                if (it.backendId != null) {
                    add(it.backendId!!)
                }
            }
        }

        // The album id goes straight to RemovePhotosFromAlbum, with no local existence check
        // before it, unlike addPhotosToAlbum.
        val disposable = Single
            .create(
                RemovePhotosFromAlbum(
                    albumId, itemIdsForRemoval, isShared, evsatroService, photoDatabase
                )
            )
            .flatMap { updatedAlbum-> fetchAlbumIncremental(updatedAlbum)}
            .map { updatedAlbum-> findUpdatedAlbumItem(updatedAlbum)}
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onSuccess = { album ->
                    Logger.getDefaultLogger().info(tag, "Operation succeeded '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onSuccess(album)
                },
                onError = { error ->
                    Logger.getDefaultLogger().info(tag, "Operation failed '$operationId'")
                    synchronized(operations) { operations.remove(operationId) }
                    subject.onError(error)
                }
            )

        val operation = OperationRemovePhotos(operationId, disposable, photoIdList, subject)
        synchronized(operations) { if (!disposable.isDisposed) operations[operation.id] = operation }
        Logger.getDefaultLogger().info(tag, "Operation created and added $operation")
        return operation
    }

    /**
     * Deferred INCREMENTAL fetch of the album that RemovePhotosFromAlbum emitted, run when the
     * chain subscribes.
     */
    private fun fetchAlbumIncremental(updatedAlbum: AlbumEntity): Single<AlbumEntity> {
        return Single
            .create(
                FetchAlbumContentOnSubs(
                    updatedAlbum.id, FetchAlbumContentOnSubs.RefreshMode.INCREMENTAL,
                    isShared, evsatroService, photoDatabase
                )
            )
    }

    /**
     * Reads the refreshed album from the database; a missing row throws AlbumNotFoundException and
     * fails the operation.
     */
    private fun findUpdatedAlbumItem(updatedAlbum: AlbumEntity): AlbumItem {
        return photoDatabase
            .albumDao()
            .getAlbumItem(updatedAlbum.id)?.toAlbumItem()
                ?: throw AlbumNotFoundException(updatedAlbum.id)
    }

    /**
     * Disposes every pending chain under the lock and empties the map. A disposed chain never runs
     * its subscribeBy callbacks, so without clear() those entries would never be removed.
     */
    fun cancelAllOperations() {
        synchronized(operations) {
            for ((_, operation) in operations) {
                operation.disposable.dispose()
            }
            operations.clear()
        }
    }
}
