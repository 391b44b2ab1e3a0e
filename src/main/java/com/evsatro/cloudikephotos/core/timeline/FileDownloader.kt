package com.evsatro.cloudikephotos.core.timeline

import io.reactivex.disposables.CompositeDisposable

/** The downloads started from one timeline; logout disposes them all. */
class FileDownloader(private val isFamily: Boolean) {
    private val instances = CompositeDisposable()

    fun clearAllInstances() = instances.clear()
}
