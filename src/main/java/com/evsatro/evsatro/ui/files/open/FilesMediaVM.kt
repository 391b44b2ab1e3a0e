/*
 * Lists a directory through the shared file browser on an IO thread and publishes only the
 * finished image and video items as observable content. Each emission from loadMedia's
 * subscription goes through filterMedia into the LiveData. postValue lets the background thread
 * update it. The subscription is disposed when the view model is cleared.
 */
package com.evsatro.evsatro.ui.files.open

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.evsatro.ui.files.utils.isImage
import com.evsatro.evsatro.ui.files.utils.isVideo
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationUpload
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.logging.Logger
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class FilesMediaVM : ViewModel() {
    private var mediaDisposable: Disposable? = null
    private val mutableMediaContent = MutableLiveData<List<FileItem>>()
    val mediaContent: LiveData<List<FileItem>> = mutableMediaContent

    fun loadMedia(path: String, sort: FileTreeBrowser.Sort) {
        // While an earlier subscription is still active, a new call returns at once, even if it
        // passes a different path or sort.
        mediaDisposable?.let {
            if (!it.isDisposed) {
                return
            }
        }
        mediaDisposable = FileManager.browser.listDirectory(path, sort)
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Logger.getDefaultLogger().error("FilesMediaVM", "Error reading data from server", it)
                },
                onNext = {
                    filterMedia(it)
                }
            )
    }

    private fun filterMedia(list: List<FileItem>) {
        // Items with a pending upload are dropped. For example, a photo, a video being uploaded
        // and a text file yield just the photo.
        mutableMediaContent.postValue(list.filter { it.operation !is OperationUpload && (it.isImage() || it.isVideo()) })
    }

    override fun onCleared() {
        mediaDisposable?.dispose()
        super.onCleared()
    }
}
