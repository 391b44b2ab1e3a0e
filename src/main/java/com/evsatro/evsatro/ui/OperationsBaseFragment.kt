/*
 * Turns operation events from a Resource stream into UI feedback: progress dialogs, toasts, album
 * sharing and failure prompts. handleEvent routes by the event's content type. Success content is
 * treated as in-flight progress and only peeked. Loading, Failure and Ready content is consumed
 * once and then cleared. Every handler turns off action mode, and all except handleProgress close
 * the progress dialog first. Each handler is open, so subclasses can extend the per-operation
 * feedback.
 */
package com.evsatro.evsatro.ui

import com.evsatro.evsatro.tool.getQuantityString as getQuantityString2
import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.ui.utils.OneShotEvent
import com.evsatro.evsatro.ui.utils.Resource
import com.evsatro.evsatro.ui.view.CircularProgressBar
import com.evsatro.cloudikecommon.exceptions.PermissionsNotGrantedException
import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.vestel.cloud.R
import java.net.UnknownHostException

abstract class OperationsBaseFragment<T> : BaseFragment() {
    protected fun handleEvent(event: OneShotEvent<Resource<T>>){
        // peekContent reads the content without marking it handled, so the same event can still be
        // consumed by a branch below.
        val current = event.peekContent()
        when (current) {
            // Progress updates are only peeked so that later updates still get through
            is Resource.Success -> {
                // The cast is unchecked because of erasure; only the Resource subtype was tested
                // by the when.
                event.peekContent()?.let { status ->
                    handleProgress(status as Resource.Success<T>)
                }
            }
            is Resource.Loading -> {
                // getContentIfNotHandled yields the content only the first time, so re-delivering
                // the same event does not repeat the handler.
                event.getContentIfNotHandled()?.let { status ->
                    handleLoading(status as Resource.Loading<T>)
                    event.clearContent()
                }
            }
            is Resource.Failure -> {
                event.getContentIfNotHandled()?.let { status ->
                    handleFailure(status as Resource.Failure<T>)
                    event.clearContent()
                }
            }
            is Resource.Ready -> {
                event.getContentIfNotHandled()?.let { status ->
                    handleReady(status as Resource.Ready<T>)
                    event.clearContent()
                }
            }
            // Null content is ignored, so handling an event with no content does nothing.
            null -> {}
        }
    }

    /**
     * Loading is used here as the completion signal. After cleanup, the feedback is chosen by the
     * runtime type of status.value. Types with no branch, such as Cancel, get no feedback beyond
     * the cleanup.
     */
    protected open fun handleLoading(status: Resource.Loading<T>) {
        hideProgressDialog()
        setActionMode(false)
        when (status.value) {
            is PhotoOperation.AddToAlbum -> {
                Toasts.showSuccess(requireActivity(), getString(R.string.l_notification_albumCreated))
            }
            is PhotoOperation.RenameAlbum-> {
                Toasts.showSuccess(requireActivity(), getString(R.string.l_notification_albumRenamed))
            }

            is PhotoOperation.MovePhotosToAlbum -> {

                // The item count picks the plural form. For example, 3 items selects the "other"
                // or "few" form for 3 in the current locale.
                Toasts.showSuccess(requireActivity(),getQuantityString2(R.plurals.l_notification_itemsAddedtoAlbum,
                    (status.value as PhotoOperation.MovePhotosToAlbum).items.size))
            }
            is PhotoOperation.DeleteAlbum -> {
                // status.tag must be a non-null AlbumItem; any other value makes this cast throw.
                PhotosHelper
                    .shareAlbum(requireActivity(), status.tag as AlbumItem)
            }
            is PhotoOperation.ShareAlbum -> {
                Toasts.showSuccess(requireActivity(),getString(R.string.l_notification_linkDeleted))
            }
            is PhotoOperation.CreateAlbumWithPhotos -> {
                PhotosHelper.shareAlbum(requireActivity(), status.tag as AlbumItem)

            }
            is PhotoOperation.AddPhotosToTimeline -> {
                Toasts.showSuccess(requireActivity(),getQuantityString2(R.plurals.l_notification_itemsDeleted,
                    (status.value as PhotoOperation.AddPhotosToTimeline).items.size))
            }
            is PhotoOperation.CopyPhotosToAlbum -> {
                Toasts.showSuccess(requireActivity(),getQuantityString2(R.plurals.l_notification_itemsRemovedFromAlbum,
                    (status.value as PhotoOperation.CopyPhotosToAlbum).items.size))
            }
            is PhotoOperation.DeletePhotosByIds -> {
                // A single id uses the singular string. Otherwise the plural is used with the
                // count, so 4 ids select the plural form for 4.
                Toasts.showSuccess(requireActivity(),if ((status.value as PhotoOperation.DeletePhotosByIds).ids.size==1){
                    getString(R.string.l_notification_albumDeleted)
                }else{
                    getQuantityString2(R.plurals.l_notification_albumsDeleted,
                    (status.value as PhotoOperation.DeletePhotosByIds).ids.size)
                })
            }
            is PhotoOperation.Retry -> {
                Toasts.showSuccess(requireActivity(),getString(R.string.l_notification_familyCloudDeleted))

            }
            is PhotoOperation.RemoveFamilyMember -> {
                Toasts.showSuccess(requireActivity(),getString(R.string.l_notification_familyMemberDeleted))
            }
            is PhotoOperation.RestorePhotos -> {
                Toasts.showSuccess(requireActivity(),getQuantityString2(R.plurals.l_notification_itemsCopiedToFamilyCloud,
                    (status.value as PhotoOperation.RestorePhotos).items.size))
                // The toast is shown before the family timeline is reloaded through PhotosHelper.
                PhotosHelper.reloadBackend(com.evsatro.cloudikephotos.core.PhotoManager.familyTimeline, false)
            }
            is PhotoOperation.DeletePhotos -> {
                Toasts.showSuccess(requireActivity(),getQuantityString2(R.plurals.l_notification_itemsCopiedToPersonalCloud,
                    (status.value as PhotoOperation.DeletePhotos).items.size))
            }
            is PhotoOperation.AddPhotosFromFolder -> {
                Toasts.showSuccess(requireActivity(),getQuantityString2(R.plurals.l_notification_itemsDownloaded,
                    (status.value as PhotoOperation.AddPhotosFromFolder).items.size))
            }
        }
    }

    /**
     * Returns true when the failure produced a message through the offline toast, the storage
     * prompt or onOperationFailed. It returns false for unmapped operations and for the permission
     * prompt, which lets an override tell whether a generic message was already given.
     */
    protected open fun handleFailure(status: Resource.Failure<T>): Boolean {
        hideProgressDialog()
        setActionMode(false)
        // The network and quota checks come before the per-operation mapping. Those errors
        // therefore skip onOperationFailed for every operation type, including the permission case
        // below.
        if (status.error is UnknownHostException) {
            Toasts.showOfflineError(requireActivity())
            return true
        }
        if (status.error is QuotaExceededException) {
            Toasts.showStorageCta(requireActivity())
            return true
        }
        // op holds a fixed English label for onOperationFailed. Null means that no generic failure
        // message follows.
        val op = when (status.value) {
            is PhotoOperation.AddToAlbum -> "Create album"
            is PhotoOperation.RenameAlbum-> {
                "Rename album"
            }

            is PhotoOperation.MovePhotosToAlbum -> {
                if (status.error is PermissionsNotGrantedException) {
                    // Offer to retry adding the photos once storage permission is granted
                    Toasts.showError(requireActivity(), getString(R.string.l_notification_storagePermNotGranted),
                        getString(R.string.a_notification_resumeUpload), {
                            // The retry runs only after the permission is granted, and only if
                            // this fragment is a PhotosOpBaseFragment. For any other subclass the
                            // callback does nothing.
                            requestStoragePermission {
                                (this as? PhotosOpBaseFragment)
                                          ?.addPhotosToAlbum((status.value as PhotoOperation.MovePhotosToAlbum).albumId, (status.value as PhotoOperation.MovePhotosToAlbum).items)

                            }
                    })
                    // Null makes the method return false, even though the user has already seen
                    // the permission message.
                    null
                } else
                    "Add to album"
            }
            is PhotoOperation.DeleteAlbum -> {
                "Share album"
            }
            is PhotoOperation.ShareAlbum -> {
                "Unshare album"
            }
            is PhotoOperation.CreateAlbumWithPhotos -> {
                "Share photos"
            }
            is PhotoOperation.AddPhotosToTimeline -> {
                "Delete from timeline"
            }
            is PhotoOperation.CopyPhotosToAlbum -> {
                "Delete from album"
            }
            is PhotoOperation.DeletePhotosByIds -> {
                "Delete albums"
            }
            is PhotoOperation.Cancel -> {
                "Create Family"
            }
            is PhotoOperation.Retry -> {
                "Delete Family"
            }
            is PhotoOperation.RemoveFamilyMember -> {
                "Delete Family member"
            }
            is PhotoOperation.RestorePhotos -> {
                "Copy to Family"
            }
            is PhotoOperation.DeletePhotos -> {
                "Copy to Personal"
            }
            is PhotoOperation.AddPhotosFromFolder -> {
                "Download to phone"
            }
            else -> null
        }
        // Only a non-null label reaches onOperationFailed, together with the original error.
        return if (op != null) {
            onOperationFailed(status.error, op)
            true
        } else {
            false
        }
    }

    /**
     * Ready needs no message here, so only the dialog and action mode are reset.
     */
    protected open fun handleReady(status: Resource.Ready<T>) {
        hideProgressDialog()
        setActionMode(false)
    }

    /**
     * This can run many times for one operation because Success content is only peeked. Each call
     * re-shows the dialog for the operation type and does not hide it first.
     */
    protected open fun handleProgress(status: Resource.Success<T>) {
        setActionMode(false)
        when (status.value) {
            is PhotoOperation.AddToAlbum -> {
                showProgressDialog(R.string.l_notification_creatingAlbum)
            }
            is PhotoOperation.RenameAlbum-> {
                showProgressDialog(R.string.l_notification_renaming)
            }

            is PhotoOperation.MovePhotosToAlbum -> {
                showProgressDialog(R.string.l_notification_addingToAlbum)
            }
            is PhotoOperation.DeleteAlbum -> {
                showProgressDialog(R.string.l_notification_sharing)
            }
            is PhotoOperation.ShareAlbum -> {
                showProgressDialog(R.string.a_albums_unshareAlbum)
            }
            is PhotoOperation.CreateAlbumWithPhotos -> {
                showProgressDialog(R.string.l_notification_sharing)
            }
            is PhotoOperation.AddPhotosToTimeline -> {
                showProgressDialog(R.string.l_notification_deleting)
            }
            is PhotoOperation.CopyPhotosToAlbum -> {
                showProgressDialog(R.string.l_notification_deleting)
            }
            is PhotoOperation.DeletePhotosByIds -> {
                showProgressDialog(R.string.l_notification_deleting)
            }
            is PhotoOperation.Cancel -> {
                showProgressDialog(R.string.l_notification_creating)
            }
            is PhotoOperation.Retry -> {
                showProgressDialog(R.string.l_notification_deleting)
            }
            is PhotoOperation.RemoveFamilyMember -> {
                showProgressDialog(R.string.l_notification_deleting)
            }
            is PhotoOperation.RestorePhotos -> {
                showProgressDialog(R.string.l_notification_copying)
            }
            is PhotoOperation.DeletePhotos -> {
                showProgressDialog(R.string.l_notification_copying)
            }
            is PhotoOperation.AddPhotosFromFolder -> {
                // The progress value comes from status.tag. A tag that is not a Float is skipped
                // by the safe cast, so the dialog stays without a progress update.
                showProgressDialog(R.string.l_notification_saving,false)
                (status.tag as? Float)?.let { progress->
                    val progressView = DialogHelper.currentDialog
                        ?.findViewById<CircularProgressBar>(R.id.progressBar)
                    // The value is passed unchanged. For example, a tag of 0.5f calls
                    // setProgress(0.5f) on the progress bar of the current dialog, if that dialog
                    // and view exist.
                    progressView?.setProgress(progress)

                }
            }
        }
    }
}
