/*
 * When invoked as a function, clears the given upload model's remoteId by setting it to null.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.core.entity.FileUploadModel

class ModelPathReset(private val model: FileUploadModel) : () -> Unit {
    override fun invoke() {
        clearPath()
    }

    fun clearPath() {
        model.remoteId = null
    }
}
