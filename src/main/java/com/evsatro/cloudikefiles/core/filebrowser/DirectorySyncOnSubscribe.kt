/*
 * Refreshes one folder's children in the local Realm database from the server and reports the
 * outcome through a Completable. subscribe reads the remote listing page by page with blocking
 * calls, so it holds whichever thread subscribes. It then rewrites the stored children in one
 * transaction through updateNodeChildren and the shared upsert and recursive delete helpers, which
 * ItemMetadataFetcher also uses. After completing, it finalizes the folder's uploads and
 * downloads.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.cache.normalizeUrl
import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.rest.blockingGetUnwrapped
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.mapHttpErrors
import com.evsatro.cloudikefiles.rest.withRetry
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.realm.Realm
import java.io.File

internal class DirectorySyncOnSubscribe(private val dirPath: String) :
        CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        try {
            val nodeContent = mutableListOf<FileMetadata>()
            var page = 0
            // The API gets the path without leading slashes, while Realm queries use dirPath as
            // given.
            val path = dirPath.trimStart('/')
            // Pages of 500 are requested until one comes back empty or the emitter is disposed.
            // For 1200 children the offsets are 0, 500 and 1000, and a fourth request at 1500
            // returns nothing and ends the loop.
            do {
                val response = FileManager.browser.restApi
                        .getMetadata(authorization = FileManager.instance.token, path = path,
                                listing = true, limit = 500,
                                offset = page * 500)
                        .withRetry()
                        .mapHttpErrors()
                        .blockingGetUnwrapped()
                val hasContent = (response.content?.size ?: 0) != 0
                if (hasContent && !emitter.isDisposed) {
                    @Suppress("UNCHECKED_CAST")
                    nodeContent.addAll(response.content as Collection<FileMetadata>)
                    ++page
                }
            } while (hasContent && !emitter.isDisposed)

            // A disposed subscriber leaves the database untouched, even if every page was fetched.
            if (!emitter.isDisposed) {
                updateNodeChildren(dirPath, nodeContent)
                emitter.onComplete()
                // The transfers end by fetching their folder, and a call made while a fetch runs
                // joins it: finalizing once that fetch is no longer shared reaches every transfer
                // that joined it, so the finished ones' rows show no transfer any more.
                FileManager.uploader.finalizeDirectory(dirPath)
                FileManager.downloader.finalizeDirectory(dirPath)
                // DirectoryContentOnSubscribe merges this stream, so an empty folder still
                // triggers a rebuild.
                if (nodeContent.isEmpty())
                    FileManager.browser.changes.onNext(Unit)
            }
        } catch (e: Throwable) {
            emitter.onError(e)
        }
    }

    /**
     * Diffs stored children against the fetched list. For stored {/a/1, /a/2} and fetched {/a/2,
     * /a/3}, /a/2 and /a/3 are upserted and /a/1 is deleted with its subtree. All three paths are
     * then purged from operations inside the same transaction.
     */
    private fun updateNodeChildren(nodePath: String, nodeContent: List<FileMetadata>) {
        val affectedNodes = mutableSetOf<String>()
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { transactionRealm ->
                val oldContent = transactionRealm.where(FileEntity::class.java).equalTo("parentPath", nodePath)
                        .findAll()
                        .map { it.path }
                        .toMutableSet()
                for (fileMetadata in nodeContent) {
                    upsertNode(fileMetadata, transactionRealm)
                    oldContent.remove(fileMetadata.path)
                    affectedNodes += fileMetadata.path
                }
                for (absent in oldContent) {
                    val absentNode = transactionRealm.where(FileEntity::class.java)
                            .equalTo("parentPath", nodePath)
                            .equalTo("path", absent)
                            .findFirst()
                    deleteNodeRecursively(absentNode, transactionRealm)
                    affectedNodes += absent
                }
                FileManager.operations.purgePaths(affectedNodes)
            }
        }
    }

    companion object {
        /**
         * Rows are found by path alone, so an existing row is updated in place; parentPath is
         * derived only when a new row is created.
         */
        fun upsertNode(fileMetadata: FileMetadata, realm: Realm): FileEntity {
            return (realm.where(FileEntity::class.java).equalTo("path", fileMetadata.path)
                    .findFirst() as FileEntity?)?.also {
                copyMetadata(it, fileMetadata)
            } ?: createNode(fileMetadata, realm)
        }

        private fun createNode(fileMetadata: FileMetadata, realm: Realm): FileEntity {
            return realm.createObject(FileEntity::class.java).apply {
                parentPath = parentPath(fileMetadata.path)
                copyMetadata(this, fileMetadata)
            }
        }

        private fun copyMetadata(entity: FileEntity, fileMetadata: FileMetadata) {
            val deviceId = FileManager.instance.deviceId
            // The device reference is kept only when the client data names this device; otherwise
            // localPath becomes null, replacing any earlier value.
            val localPath = fileMetadata.clientData
                    ?.takeIf { it.deviceId == deviceId }
                    ?.deviceRef
            val fileName = File(fileMetadata.path).name
            entity.path = fileMetadata.path
            entity.kind = fileName
            entity.name = fileName
            entity.isRoot = fileMetadata.isDirectory
            entity.remoteId = fileMetadata.mimeType
            entity.thumbnailUrl = fileMetadata.extraData?.thumbnails?.small?.link?.let { normalizeUrl(it) }
            entity.mimeType = fileMetadata.extraData?.thumbnails?.middle?.link?.let { normalizeUrl(it) }
            entity.fileHash = fileMetadata.extraData?.thumbnails?.preview?.link?.let { normalizeUrl(it) }
            entity.localPath = localPath
            entity.size = fileMetadata.size
            entity.modifiedAt = fileMetadata.version
            entity.createdAt = fileMetadata.createdAt
            entity.accessedAt = fileMetadata.modifiedAt
            entity.ownerName = fileMetadata.publicHash
            entity.version = fileMetadata.publicHashCreatedAt
            entity.previewUrl = fileMetadata.iconType
        }

        /**
         * Works depth-first: a node with isRoot, which is set from isDirectory, loses its children
         * before itself, and a null node, as findFirst may return, is ignored.
         */
        fun deleteNodeRecursively(node: FileEntity?, realm: Realm) {
            if (node == null) return
            if (node.isRoot) realm.where(FileEntity::class.java)
                    .equalTo("parentPath", node.path)
                    .findAll()
                    .forEach { deleteNodeRecursively(it, realm) }
            node.deleteFromRealm()
        }
    }
}
