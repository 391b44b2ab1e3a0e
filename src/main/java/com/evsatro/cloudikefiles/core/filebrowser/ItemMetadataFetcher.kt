/*
 * Fetches metadata for one path, with leading slashes stripped, and on success stores it through
 * DirectorySyncOnSubscribe.upsertNode. In the same transaction it calls
 * FileManager.operations.purgeDone for that path. Nothing runs until the Single is subscribed, and
 * a failed request saves nothing.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.mapHttpErrors
import com.evsatro.cloudikefiles.rest.withRetry
import io.reactivex.Single

internal object ItemMetadataFetcher {
    fun fetchAndCacheItem(itemPath: String): Single<FileMetadata> {
        return FileManager.browser.restApi.getMetadata(FileManager.instance.token,
                itemPath.trimStart('/'), false, 10, 0)
                .withRetry()
                .mapHttpErrors()
                .doOnSuccess { saveItemMetadata(itemPath, it) }
    }

    private fun saveItemMetadata(nodePath: String, meta: FileMetadata) {
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { transactionRealm ->
                DirectorySyncOnSubscribe.upsertNode(meta, transactionRealm)
                FileManager.operations.purgeDone(nodePath)
            }
        }
    }
}
