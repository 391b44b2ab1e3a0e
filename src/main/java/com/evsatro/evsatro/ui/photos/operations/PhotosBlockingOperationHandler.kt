/*
 * Runs photo, album, timeline and family operations that block the photos UI. Each PhotoOperation
 * subtype is matched to one call on the operation's albums store, its timeline operations, or the
 * family store or timelines reached through PhotoManager. The returned Rx stream is subscribed at
 * once, and its outcome is reported for that same operation through postError, postSuccess and,
 * for downloads, postInProgress, all inherited from ResourceLiveData. Single-based calls pass
 * their result value to postSuccess, while completable-style calls report success with none.
 */
package com.evsatro.evsatro.ui.photos.operations

import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.AddPhotosFromFolder
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.AddPhotosToTimeline
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.AddToAlbum
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.Cancel
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.CopyPhotosToAlbum
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.CreateAlbumWithPhotos
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.DeleteAlbum
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.DeletePhotos
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.DeletePhotosByIds
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.MovePhotosToAlbum
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.RemoveFamilyMember
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.RenameAlbum
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.RestorePhotos
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.Retry
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation.ShareAlbum
import com.evsatro.evsatro.ui.utils.ResourceLiveData
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem.AlbumType
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

/**
 * One shared object, so every screen that posts a PhotoOperation reports through the same
 * ResourceLiveData instance.
 */
object PhotosBlockingOperationHandler : ResourceLiveData<PhotoOperation>() {

    /**
     * Builds and subscribes the work for one operation and returns its Disposable, so the caller
     * can cancel it by disposing.
     */
    override fun createDisposable(operation: PhotoOperation): Disposable {
        // As an expression, this when must cover every PhotoOperation subtype or have an else
        // branch, so a new subtype will not compile until it gets a branch here.
        return when (operation) {
            is AddToAlbum -> createAlbum(operation)
            is RenameAlbum -> renameAlbum(operation)
            is MovePhotosToAlbum -> addAlbum(operation)
            is DeleteAlbum -> createSharedAlbum(operation)
            is ShareAlbum -> updateAlbum(operation)
            is CreateAlbumWithPhotos -> createHiddenAlbum(operation)
            is AddPhotosToTimeline -> deleteAlbum(operation)
            is CopyPhotosToAlbum -> addPhotosToAlbum(operation)
            is DeletePhotosByIds -> removeAlbum(operation)
            is Cancel -> createFamilyAlbum(operation)
            is Retry -> loadAlbums(operation)
            is RemoveFamilyMember -> deleteAlbums(operation)
            is DeletePhotos -> removeTimelinePhotos(operation)
            is RestorePhotos -> deleteTimelinePhotos(operation)
            is AddPhotosFromFolder -> downloadPhotos(operation)
        }
    }

    /**
     * Creates a SIMPLE album that is not shared for edit and holds operation.items;
     * operation.albumId is used as the description, and null becomes an empty string.
     */
    private fun createAlbum(operation: AddToAlbum): Disposable {
        return operation.albums.getAlbumsStore().createAlbum(
            description = operation.albumId.orEmpty(),
            type = AlbumType.SIMPLE,
            sharedForEdit = false,
            photoList = operation.items
        ).single.subscribeBy(
            onError = { postError(operation, it) },
            onSuccess = { postSuccess(operation, it) },
        )
    }

    /**
     * Edits only the description, keeping the album's id, type and shared-for-edit flag, so a null
     * name clears the description to an empty string.
     */
    private fun renameAlbum(operation: RenameAlbum): Disposable {
        return operation.albums.getAlbumsStore().editAlbum(
            albumId = operation.albumItem.id,
            description = operation.name.orEmpty(),
            type = operation.albumItem.type,
            sharedForEdit = operation.albumItem.isSharedForEdit
        ).single.subscribeBy(
            onError = { postError(operation, it) },
            onSuccess = { postSuccess(operation, it) },
        )
    }

    /**
     * Adds operation.items to the existing album operation.albumId; the created album or edit
     * result reaches postSuccess as the Single's value.
     */
    private fun addAlbum(operation: MovePhotosToAlbum): Disposable {
        return operation.albums.getAlbumsStore().addPhotosToAlbum(
            albumId = operation.albumId,
            photoList = operation.items
        ).single.subscribeBy(
            onError = { postError(operation, it) },
            onSuccess = { postSuccess(operation, it) },
        )
    }

    /**
     * Sets the album's type to SHARED and keeps its description and shared-for-edit flag.
     */
    private fun createSharedAlbum(operation: DeleteAlbum): Disposable {
        return operation.albums.getAlbumsStore().editAlbum(
            albumId = operation.albumItem.id,
            description = operation.albumItem.description.orEmpty(),
            type = AlbumType.SHARED,
            sharedForEdit = operation.albumItem.isSharedForEdit
        ).single.subscribeBy(
            onError = { postError(operation, it) },
            onSuccess = { postSuccess(operation, it) },
        )
    }

    /**
     * Sets the album's type back to SIMPLE and keeps its other fields as they are.
     */
    private fun updateAlbum(operation: ShareAlbum): Disposable {
        return operation.albums.getAlbumsStore().editAlbum(
            albumId = operation.albumItem.id,
            description = operation.albumItem.description.orEmpty(),
            type = AlbumType.SIMPLE,
            sharedForEdit = operation.albumItem.isSharedForEdit
        ).single.subscribeBy(
            onError = { postError(operation, it) },
            onSuccess = { postSuccess(operation, it) },
        )
    }

    /**
     * Creates an album of type HIDDEN_SHARED with an empty description, holding operation.items
     * and not shared for edit.
     */
    private fun createHiddenAlbum(operation: CreateAlbumWithPhotos): Disposable {
        return operation.albums.getAlbumsStore().createAlbum(
            description = "",
            type = AlbumType.HIDDEN_SHARED,
            photoList = operation.items,
            sharedForEdit = false
        ).single.subscribeBy(
            onError = { postError(operation, it) },
            onSuccess = { postSuccess(operation, it) },
        )
    }

    /**
     * Deletes operation.items through the operation's own timeline; it completes without a value,
     * so success is posted with no payload.
     */
    private fun deleteAlbum(operation: AddPhotosToTimeline): Disposable {
        return operation.timeline.timelineOperations.deletePhotos(operation.items).subscribeBy(
            onError = { postError(operation, it) },
            onComplete = { postSuccess(operation) }
        )
    }

    /**
     * Removes operation.items from album operation.albumId and posts the Single's result on
     * success.
     */
    private fun addPhotosToAlbum(operation: CopyPhotosToAlbum): Disposable {
        return operation.albums.getAlbumsStore().removePhotosFromAlbum(
            albumId = operation.albumId,
            photoList = operation.items
        ).single.subscribeBy(
            onError = { postError(operation, it) },
            onSuccess = { postSuccess(operation, it) }
        )
    }

    /**
     * Deletes every album in operation.ids in one store call, using its completable form.
     */
    private fun removeAlbum(operation: DeletePhotosByIds): Disposable {
        return operation.albums.getAlbumsStore().deleteAlbums(operation.ids).completable.subscribeBy(
            onError = { postError(operation, it) },
            onComplete = { postSuccess(operation) }
        )
    }

    /**
     * Creates a family named by the localized default family-name string, with true as the second
     * argument, through the global family store instead of any store on the operation.
     */
    private fun createFamilyAlbum(operation: Cancel): Disposable {
        return PhotoManager.familyManager.familyStore.createFamily(
            getString(R.string.l_family_defaultFamilyName),
            true
        ).subscribeBy(
            onError = { postError(operation, it) },
            onComplete = { postSuccess(operation) }
        )
    }

    /**
     * Fetches the family through the global family store and reports only completion or failure.
     */
    private fun loadAlbums(operation: Retry): Disposable {
        return PhotoManager.familyManager.familyStore.fetchFamily().subscribeBy(
            onError = { postError(operation, it) },
            onComplete = { postSuccess(operation) }
        )
    }

    /**
     * Wraps the single member in a list because removeMembers takes a list.
     */
    private fun deleteAlbums(operation: RemoveFamilyMember): Disposable {
        return PhotoManager.familyManager.familyStore.removeMembers(listOf(operation.member)).subscribeBy(
            onError = { postError(operation, it) },
            onComplete = { postSuccess(operation) }
        )
    }

    /**
     * Copies the family photos into the personal timeline.
     */
    private fun removeTimelinePhotos(operation: DeletePhotos): Disposable {
        // Uses the global PhotoManager timeline instead of a timeline carried by the operation.
        return PhotoManager.timeline.timelineOperations.addToTimeline(operation.items).subscribeBy(
            onError = { postError(operation, it) },
            onComplete = { postSuccess(operation) }
        )
    }

    /**
     * Copies the personal photos into the family timeline.
     */
    private fun deleteTimelinePhotos(operation: RestorePhotos): Disposable {
        // Targets PhotoManager.familyTimeline, the counterpart of the call above.
        return PhotoManager.familyTimeline.timelineOperations.addToTimeline(operation.items).subscribeBy(
            onError = { postError(operation, it) },
            onComplete = { postSuccess(operation) }
        )
    }

    /**
     * Downloads operation.items into operation.folder and turns per-photo status into one overall
     * progress figure. subscribeBy takes its lambdas in the order onError, onComplete, onNext.
     */
    private fun downloadPhotos(operation: AddPhotosFromFolder): Disposable {
        // Each photo's share of 100, e.g. 4 items give 0.25. An empty list gives Infinity, since
        // this is float division and does not throw.
        val photoWeight = 1f / operation.items.size
        // These vars are captured by the onNext lambda and hold state across status events for
        // this one download.
        var lastDownloadedCount = 0
        var previousPhotoProgress = 0f
        var accumulatedProgress = 0f
        return operation
            .timeline
            .timelineOperations
            .downloadPhotos(operation.items, operation.folder)
            .subscribeBy(
                { postError(operation, it) },
                { postSuccess(operation) }
            ) { status ->
                // Each photo owns an equal share of the total; only the change of the current photo's share is added
                if (status.downloadedCount != lastDownloadedCount) {
                    // A new downloadedCount means the next photo has started, so its own progress
                    // begins from zero again.
                    lastDownloadedCount = status.downloadedCount
                    previousPhotoProgress = 0f
                }
                // With 4 items, currentPhotoProgress 0.5 gives 100 * 0.25 * 0.5 = 12.5.
                val photoProgress = 100 * photoWeight * status.currentPhotoProgress
                // Only the gain since the last event for this photo is added, so repeated events
                // never count the same progress twice.
                val diffProgress = photoProgress - previousPhotoProgress
                previousPhotoProgress = photoProgress
                // Example: events at 0.5 and then 1.0 on the first photo add 12.5 each, giving 25.
                // The next photo at 0.2 resets the base and adds 5, giving 30.
                accumulatedProgress += diffProgress
                // Posts the running total after every status event, before the download completes.
                postInProgress(operation, accumulatedProgress)
                // Logs the raw counts and per-photo progress, not the accumulated value.
                Logger.getDefaultLogger().info(
                    "PhotosBlockingOperationHandler",
                    "downloading ${status.downloadedCount}" +
                            "/${status.totalPhotoCount}" +
                            " progress=${status.currentPhotoProgress}"
                )
            }
    }
}
