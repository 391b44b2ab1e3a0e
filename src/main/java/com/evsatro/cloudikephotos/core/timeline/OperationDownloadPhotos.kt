/*
 * Operation value carrying a download's id, its photos, a Disposable and an Observable that emits
 * DownloadStatus values.
 */
package com.evsatro.cloudikephotos.core.timeline

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem
import com.evsatro.cloudikephotos.core.download.DownloadStatus
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

data class OperationDownloadPhotos(
    val id: String,
    val disposable: Disposable,
    val photoList: List<PhotoItem>,
    val statusObservable: Observable<DownloadStatus>
) : Operation()
