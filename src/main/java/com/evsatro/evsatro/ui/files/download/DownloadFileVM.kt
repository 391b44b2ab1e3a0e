/*
 * Runs one download per view model and reports it as LiveData state: progress, failure or the
 * finished file. startDownload opens two subscriptions on FileManager.downloader, both delivering
 * on the main thread. The content stream updates the tracked item and reports OperationDownload
 * progress. The sorted-files request ends the download. cancelDownload acts on the latest tracked
 * item, and onCleared cancels and drops both subscriptions.
 */
package com.evsatro.evsatro.ui.files.download

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationDownload
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy

class DownloadFileVM : ViewModel() {
    /**
     * Null until startDownload runs. After that it holds the newest emitted item, so
     * cancelDownload targets the latest copy.
     */
    private var fileItem: FileItem? = null
    private val disposables: CompositeDisposable = CompositeDisposable()

    //region Download State
    private val stateData = MutableLiveData<DownloadState>()
    val state: LiveData<DownloadState> = stateData
    //endregion

    fun startDownload(item: FileItem) {
        // Only the first call starts work. fileItem never returns to null, so later calls on the
        // same view model do nothing.
        if (fileItem == null) {
            fileItem = item
            stateData.value = DownloadState.InProgress(0f)

            disposables += FileManager.downloader.getItemContent(item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onNext = { itemFile ->
                        fileItem = itemFile
                        when (val op = itemFile.operation) {
                            is OperationDownload -> stateData.value = DownloadState.InProgress(op.progress)
                            else -> {}
                        }
                    }
                )
            disposables += FileManager.downloader.getFilesSorted(listOf(item))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        disposables.clear()
                        stateData.value = DownloadState.Failed(it)
                    },
                    onSuccess = { files ->
                        disposables.clear()
                        if (files.isNotEmpty()) {
                            // Only a file whose name matches the request becomes Success. If none
                            // match, state stays InProgress; if several match, the last one wins.
                            files.forEach {
                                if (it.name == item.name) stateData.value = DownloadState.Success(it)
                            }
                        }
                    }
                )
        }
    }

    fun cancelDownload() {
        fileItem?.run {
            FileManager.downloader.cancelDownload(this)
        }
    }

    override fun onCleared() {
        cancelDownload()
        disposables.clear()
        super.onCleared()
    }
}
