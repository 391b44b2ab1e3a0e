/*
 * Lists every photo, album and family action as a closed set, so a `when` over it can check that
 * all cases are handled. Most cases carry the repository or timeline they act on, along with the
 * photos, ids or album involved. `Cancel` and `Retry` carry no data and are singletons.
 */
package com.evsatro.evsatro.ui.photos.operations

import android.net.Uri
import com.evsatro.cloudikephotos.core.albums.AlbumRepository
import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.timeline.Timeline

sealed class PhotoOperation {
    object Cancel : PhotoOperation()
    object Retry : PhotoOperation()
    class AddPhotosFromFolder(val timeline: Timeline, val folder: Uri, val items: List<PhotoItem>) : PhotoOperation()
    /**
     * Unlike `MovePhotosToAlbum` and `CopyPhotosToAlbum`, this case accepts a null `albumId`.
     */
    class AddToAlbum(val albums: AlbumRepository, val albumId: String?, val items: List<PhotoItem>) : PhotoOperation()
    class MovePhotosToAlbum(val albums: AlbumRepository, val albumId: String, val items: List<PhotoItem>) : PhotoOperation()
    class CopyPhotosToAlbum(val albums: AlbumRepository, val albumId: String, val items: List<PhotoItem>) : PhotoOperation()
    class DeletePhotos(val items: List<PhotoItem>) : PhotoOperation()
    /**
     * This case takes string ids and a repository, while `DeletePhotos` takes items and no
     * repository.
     */
    class DeletePhotosByIds(val albums: AlbumRepository, val ids: List<String>) : PhotoOperation()
    class RestorePhotos(val items: List<PhotoItem>) : PhotoOperation()
    class RemoveFamilyMember(val member: FamilyMemberItem) : PhotoOperation()
    class AddPhotosToTimeline(val timeline: Timeline, val items: List<PhotoItem>) : PhotoOperation()
    class DeleteAlbum(val albums: AlbumRepository, val albumItem: AlbumItem) : PhotoOperation()
    /**
     * The new `name` may be null.
     */
    class RenameAlbum(val albums: AlbumRepository, val albumItem: AlbumItem, val name: String?) : PhotoOperation()
    class ShareAlbum(val albums: AlbumRepository, val albumItem: AlbumItem) : PhotoOperation()
    class CreateAlbumWithPhotos(val albums: AlbumRepository, val items: List<PhotoItem>) : PhotoOperation()
}
