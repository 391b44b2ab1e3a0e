/*
 * Record of an album-edit operation with no photo list: its id, a Disposable and a Single of
 * AlbumItem.
 */
package com.evsatro.cloudikephotos.core.albums

import com.evsatro.cloudikephotos.core.data.dto.AlbumItem
import io.reactivex.Single
import io.reactivex.disposables.Disposable

data class OperationEditAlbum(
    val id: String,
    override val disposable: Disposable,
    val single: Single<AlbumItem>,
) : Operation()
