/*
 * Record of a remove-photos operation: its id, the photos involved, a Disposable and the Single
 * yielding an AlbumItem.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

data class OperationRemovePhotos(
    val id: String,
    override val disposable: Disposable,
    val photoList: List<PhotoItem>,
    val single: Single<AlbumItem>,
) : Operation()
