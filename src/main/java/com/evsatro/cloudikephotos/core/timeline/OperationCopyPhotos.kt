/*
 * Operation value carrying a copy's id, its source and family target user ids, its photos, a
 * Completable and a Disposable.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

data class OperationCopyPhotos(
    val id: String,
    val disposable: Disposable,
    val fromUserId: String,
    val toFamilyUserId: String,
    val photoList: List<PhotoItem>,
    val completable: Completable
) : Operation()
