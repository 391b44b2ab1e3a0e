/*
 * Record of a delete-albums operation: its id, the album ids, a Disposable and a result-less
 * Completable.
 */
package com.evsatro.cloudikephotos.core.albums

import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class OperationDeleteAlbums(
    val id: String,
    override val disposable: Disposable,
    val albumIdList: List<String>,
    val completable: Completable,
) : Operation()
