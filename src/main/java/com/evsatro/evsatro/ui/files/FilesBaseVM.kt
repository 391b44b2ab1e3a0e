/*
 * Prepares a file-browser directory for the UI in two independent steps. reloadRemoteDir asks
 * FileManager.browser to fetch a path and reports the outcome through a callback on the main
 * thread. loadDirContent subscribes to the browser's listing and republishes each emitted list
 * through items. Each step holds a single Disposable, which is replaced on every new call and
 * disposed in onCleared.
 */
package com.evsatro.evsatro.ui.files

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.filebrowser.FileTreeBrowser
import com.evsatro.logging.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

private const val TAG = "FilesBaseVM"

class FilesBaseVM : ViewModel() {
    private var dirContentDisposable: Disposable? = null
    private var remoteDirDisposable: Disposable? = null
    /**
     * This is true from the start of reloadRemoteDir until its fetch completes or fails. Listing
     * never changes it.
     */
    var isLoading: Boolean = false
        private set

    private val mutableItems = MutableLiveData<List<FileItem>>()
    val items: LiveData<List<FileItem>>
        get() = mutableItems

    init {
        FileManager.instance.createRetrofitBuilder().build()
    }

    fun reloadRemoteDir(path: String, onFinish: (String, Throwable?) -> Unit) {
        // The earlier fetch is disposed first, so its onFinish cannot fire after a newer reload
        // has started. This keeps isLoading tied to the latest request.
        remoteDirDisposable?.dispose()
        isLoading = true
        val completable = FileManager.browser.fetchDirectory(path)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        remoteDirDisposable = completable.subscribeBy(
            onError = {
                isLoading = false
                onFinish(path, it)
            },
            onComplete = {
                isLoading = false
                onFinish(path, null)
            }
        )
    }

    fun loadDirContent(path: String, sort: FileTreeBrowser.Sort) {
        // Only the latest path's listing keeps publishing. Emissions from a superseded listing
        // stop here.
        dirContentDisposable?.dispose()
        val observable = FileManager.browser.listDirectory(path, sort).subscribeOn(Schedulers.io())
        dirContentDisposable = observable.subscribeBy(
            onError = {
                Logger.getDefaultLogger().debug(TAG, "Error reading data from server", it)
            },
            onNext = {
                // Emitted on the io scheduler, so the value is posted to the main thread
                mutableItems.postValue(it)
            }
        )
    }

    override fun onCleared() {
        remoteDirDisposable?.dispose()
        dirContentDisposable?.dispose()
        super.onCleared()
    }
}
