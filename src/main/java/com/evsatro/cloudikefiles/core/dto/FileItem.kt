/*
 * Builds one immutable, parcelable view of a remote file by merging server metadata with locally
 * stored Realm records for that path: the file node, upload, download, offline copy and cache
 * entry. fromRealm loads those records by remote path and derives an in-progress operation when
 * the operation registry has none. It then hands everything to fromSources, which takes each field
 * from the first source that has a value. The with* helpers add one more record to an existing
 * item through copy, and fromEntity and fromUpload each build an item from a single record.
 * writeToParcel writes fields in a fixed order that FileItemCreator reads back in the same order.
 */
package com.evsatro.cloudikefiles.core.dto

import android.os.Parcel
import android.os.Parcelable
import com.evsatro.cloudikefiles.cache.isNullMismatch
import com.evsatro.cloudikefiles.cache.normalizeUrl
import com.evsatro.cloudikefiles.core.entity.CacheEntry
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import io.realm.Realm
import java.io.File
import java.io.IOException
import java.io.Serializable

/**
 * The defaults describe an empty item. version is compared with a cache entry's size to decide
 * whether cachePath is set.
 */
data class FileItem(
    val path: String = "",
    val name: String = "",
    val isDirectory: Boolean = false,
    val iconType: FileItem.IconType = IconType.UNKNOWN,
    val thumbSmallUrl: String? = null,
    val thumbMediumUrl: String? = null,
    val previewUrl: String? = null,
    val size: Long = 0,
    val createdAt: Long = 0,
    val modifiedAt: Long = 0,
    internal val version: Long = 0,
    val offlineStatus: OfflineStatus = OfflineStatus.UNAVAILABLE,
    val localPath: String? = null,
    val publicHash: String? = null,
    val publicHashCreatedAt: Long = 0,
    val mimeType: String? = null,
    val operation: OperationBase? = null,
    val cachePath: String? = null,
) : Parcelable, Serializable {

    companion object Companion {
        private const val TAG = "FsFileItem"

        @JvmField
        val CREATOR: Parcelable.Creator<FileItem> = FileItemCreator()

        private fun fromSources(
            metadata: FileMetadata?,
            node: FileEntity?,
            upload: FileUploadModel?,
            download: FileDownloadModel?,
            offline: FileOfflineModel?,
            cache: CacheEntry?,
            operation: OperationBase?,
        ): FileItem {
            // The path comes from the first non-null source in this order: metadata, node, upload
            // destination, download source, offline remote path. If every source is null it throws
            // IllegalArgumentException, because the name and every later lookup depend on it.
            val path = metadata?.path ?: node?.path
            ?: upload?.destPath
            ?: download?.sourcePath
            ?: offline?.remotePath
            ?: throw IllegalArgumentException("Item path not specified")

            // The name is the last path segment, so "/docs/report.pdf" gives "report.pdf".
            val name = File(path).name
            // An offline copy's local path wins over the upload's source path. The File built from
            // it only serves as a fallback for size and timestamps. For a missing file, length()
            // and lastModified() return 0.
            val localPath = offline?.localPath ?: upload?.sourcePath
            val localFile = localPath?.let { File(it) }

            val statusDeleteSet = listOf(
                FileOfflineModel.Status.DELETE_REQUIRED.name,
                FileOfflineModel.Status.DELETING.name
            )

            // The version prefers the server version, then the offline model's size, then the
            // node's modifiedAt, and is 0 when none exists. It later decides whether the cache
            // entry applies.
            val version: Long =
                metadata?.version ?: offline?.size ?: node?.modifiedAt ?: 0
            val isDirectory = metadata?.isDirectory ?: node?.isRoot ?: false
            // A non-null key that matches nothing yields UNKNOWN rather than null, so the chain
            // stops there. For example, metadata iconType "foo" gives UNKNOWN without checking the
            // extension. Likewise, a name with no extension passes "" to findByExtensionOrNull,
            // which also yields UNKNOWN.
            val iconType = IconType.findByKeyOrNull(metadata?.iconType)
                ?: IconType.findByKeyOrNull(node?.previewUrl)
                ?: IconType.findByExtensionOrNull(File(name).extension)
                ?: IconType.UNKNOWN
            // Server thumbnail links are used as given. The node fallbacks for the three URLs go
            // through normalizeUrl.
            val thumbSmallUrl = metadata?.extraData?.thumbnails?.small?.link
                ?: node?.thumbnailUrl?.let { normalizeUrl(it) }
            val thumbMediumUrl = metadata?.extraData?.thumbnails?.middle?.link
                ?: node?.mimeType?.let { normalizeUrl(it) }
            val previewUrl = metadata?.extraData?.thumbnails?.preview?.link
                ?: node?.fileHash?.let { normalizeUrl(it) }
            // When neither metadata nor node has a value, size and timestamps come from the local
            // file, if one is known.
            val size = metadata?.size ?: node?.size ?: localFile?.length() ?: 0
            val createdAt =
                metadata?.createdAt ?: node?.createdAt ?: localFile?.lastModified() ?: 0
            val modifiedAt = metadata?.modifiedAt ?: node?.accessedAt ?: localFile?.lastModified()
            ?: 0
            // SYNC_ERROR still counts as AVAILABLE, and only FATAL_SYNC_ERROR becomes ERROR. Any
            // other unlisted status becomes PROCESSING. fromRealm already drops the delete
            // statuses, but callers reaching fromSources another way still get them mapped to
            // UNAVAILABLE.
            val offlineStatus = when {
                offline == null -> OfflineStatus.UNAVAILABLE
                statusDeleteSet.contains(offline.status) -> OfflineStatus.UNAVAILABLE
                offline.status == FileOfflineModel.Status.AVAILABLE.name -> OfflineStatus.AVAILABLE
                offline.status == FileOfflineModel.Status.SYNC_ERROR.name -> OfflineStatus.AVAILABLE
                offline.status == FileOfflineModel.Status.FATAL_SYNC_ERROR.name -> OfflineStatus.ERROR
                else -> OfflineStatus.PROCESSING
            }
            val publicHash = metadata?.publicHash ?: node?.ownerName
            val publicHashCreatedAt = metadata?.publicHashCreatedAt ?: node?.version ?: 0
            val mimeType = metadata?.mimeType ?: node?.remoteId
            // The cache path is used only when the entry's size equals the derived version. For
            // example, version 42 with cache.size 42 and path "/a/b.txt" gives
            // "<cachePath>/b.txt", while cache.size 41 gives null.
            val cachePath: String? = if (cache != null && cache.size == version) {
                File(cache.cachePath, File(cache.path).name).absolutePath
            } else null

            // The arguments are positional and must follow the constructor's order. Several of
            // them share the type String? or Long, so a reordering would not be caught by the
            // compiler.
            return FileItem(
                path, name, isDirectory, iconType,
                thumbSmallUrl, thumbMediumUrl, previewUrl,
                size, createdAt, modifiedAt, version,
                offlineStatus, localPath, publicHash, publicHashCreatedAt,
                mimeType, operation, cachePath,
            )
        }

        /**
         * When no realm is passed, it borrows FileManager.instance.realm and closes it afterwards;
         * a caller-supplied realm is left open. Each query matches on the remote path and takes
         * the first hit or null. Downloads marked cancelled are skipped.
         */
        fun fromRealm(realm: Realm?, remotePath: String, metadata: FileMetadata? = null): FileItem {
            val needToCloseRealm = (realm == null)
            val realmInstance = realm ?: FileManager.instance.realm
            val node = realmInstance
                .where(FileEntity::class.java).equalTo("path", remotePath).findFirst()
            val upload = realmInstance
                .where(FileUploadModel::class.java).equalTo("destPath", remotePath).findFirst()
            val download = realmInstance
                .where(FileDownloadModel::class.java).equalTo("isCancelled", false)
                .equalTo("sourcePath", remotePath).findFirst()
            // Offline entries that are being deleted are ignored
            val offline = realmInstance
                .where(FileOfflineModel::class.java).equalTo("remotePath", remotePath)
                .not().`in`(
                    "status", arrayOf(
                        FileOfflineModel.Status.DELETE_REQUIRED.name,
                        FileOfflineModel.Status.DELETING.name
                    )
                ).findFirst()
            val cache = realmInstance
                .where(CacheEntry::class.java).equalTo("path", remotePath).findFirst()

            // The registry's live operation wins. Otherwise a download record is used before an
            // upload record, and an upload counts only if it is not cached. A FINALIZED record
            // produces no operation. ERROR attaches an IOException, and DONE marks the operation
            // done.
            var operation = FileManager.operations.getOperation(remotePath)
            if (operation == null && download != null) {
                if (download.status != FileDownloadModel.Status.FINALIZED.name) {
                    operation = OperationDownload(remotePath, download.progress)
                    if (download.status == FileDownloadModel.Status.ERROR.name)
                        operation.error = IOException("Download error")
                    if (download.status == FileDownloadModel.Status.DONE.name)
                        operation.isDone = true
                }
            }
            if (operation == null && upload != null && !upload.isCached) {
                if (upload.status != FileUploadModel.Status.FINALIZED.name) {
                    operation = OperationUpload(upload.destPath, upload.progress)
                    if (upload.status == FileUploadModel.Status.ERROR.name)
                        operation.error = IOException("Upload error")
                    if (upload.status == FileUploadModel.Status.DONE.name)
                        operation.isDone = true
                }
            }

            // fromSources must read the Realm objects before the borrowed realm is closed. The
            // finally block closes it even when fromSources throws, for example when no path is
            // found.
            val item = try {
                fromSources(
                    metadata, node, upload, download, offline, cache, operation
                )
            } finally {
                if (needToCloseRealm) realmInstance.close()
            }
            return item
        }

        /**
         * Maps a single node without metadata. findByKey gives UNKNOWN for a null or unknown key,
         * offline status is always UNAVAILABLE, and cachePath stays null.
         */
        fun fromEntity(model: FileEntity, operation: OperationBase?) = FileItem(
            path = model.path,
            name = model.name,
            isDirectory = model.isRoot,
            iconType = IconType.findByKey(model.previewUrl),
            thumbSmallUrl = model.thumbnailUrl?.let { normalizeUrl(it) },
            thumbMediumUrl = model.mimeType?.let { normalizeUrl(it) },
            previewUrl = model.fileHash?.let { normalizeUrl(it) },
            size = model.size,
            createdAt = model.createdAt,
            modifiedAt = model.accessedAt,
            version = model.modifiedAt,
            offlineStatus = OfflineStatus.UNAVAILABLE,
            localPath = model.localPath,
            publicHash = model.ownerName,
            publicHashCreatedAt = model.version,
            mimeType = model.remoteId,
            operation = operation,
        )

        /**
         * Every field takes its default: empty path and name, zero numbers, null strings, UNKNOWN
         * icon and UNAVAILABLE offline status.
         */
        fun createEmpty(): FileItem = FileItem()

        /**
         * Joins the directory and the item name with the platform separator, so "/cache" and
         * "a.txt" give "/cache/a.txt". Unlike withCacheEntry, it does not compare version and
         * size.
         */
        fun withCachePath(
            fileItem: FileItem,
            cachePath: String,
        ) = fileItem.copy(
            cachePath = "$cachePath${File.separator}${fileItem.name}"
        )

        /**
         * An existing localPath and operation take precedence, so the upload record only fills
         * values that are still null.
         */
        fun withUpload(
            fileItem: FileItem,
            uploadModel: FileUploadModel,
        ): FileItem {
            var operation: OperationUpload? = null
            if (uploadModel.status != FileUploadModel.Status.FINALIZED.name) {
                operation = OperationUpload(uploadModel.destPath, uploadModel.progress)
                if (uploadModel.status == FileUploadModel.Status.ERROR.name)
                    operation.error = IOException("Upload error")
                if (uploadModel.status == FileUploadModel.Status.DONE.name)
                    operation.isDone = true
            }
            return fileItem.copy(
                localPath = fileItem.localPath ?: uploadModel.sourcePath,
                operation = fileItem.operation ?: operation,
            )
        }

        /**
         * Follows the same rules as withUpload: the download record only fills a null localPath or
         * operation. A FINALIZED download adds no operation.
         */
        fun withDownload(
            fileItem: FileItem,
            downloadModel: FileDownloadModel,
        ): FileItem {
            var operation: OperationDownload? = null
            if (downloadModel.status != FileDownloadModel.Status.FINALIZED.name) {
                operation = OperationDownload(downloadModel.sourcePath, downloadModel.progress)
                if (downloadModel.status == FileDownloadModel.Status.ERROR.name)
                    operation.error = IOException("Download error")
                if (downloadModel.status == FileDownloadModel.Status.DONE.name)
                    operation.isDone = true
            }
            return fileItem.copy(
                localPath = fileItem.localPath ?: downloadModel.localPath,
                operation = fileItem.operation ?: operation,
            )
        }

        /**
         * Unlike withUpload and withDownload, this overwrites version, offline status and
         * localPath unconditionally. The version becomes the offline model's size, so a later
         * withCacheEntry compares against that size.
         */
        fun withOfflineModel(
            fileItem: FileItem,
            offlineModel: FileOfflineModel,
        ): FileItem {
            val statusDeleteSet = listOf(
                FileOfflineModel.Status.DELETE_REQUIRED.name,
                FileOfflineModel.Status.DELETING.name
            )
            val status = when {
                statusDeleteSet.contains(offlineModel.status) -> OfflineStatus.UNAVAILABLE
                offlineModel.status == FileOfflineModel.Status.AVAILABLE.name -> OfflineStatus.AVAILABLE
                offlineModel.status == FileOfflineModel.Status.SYNC_ERROR.name -> OfflineStatus.AVAILABLE
                offlineModel.status == FileOfflineModel.Status.FATAL_SYNC_ERROR.name -> OfflineStatus.ERROR
                else -> OfflineStatus.PROCESSING
            }
            return fileItem.copy(
                version = offlineModel.size,
                offlineStatus = status,
                localPath = offlineModel.localPath,
            )
        }

        fun withCacheEntry(
            fileItem: FileItem,
            cacheModel: CacheEntry,
        ): FileItem {
            // Uses the same rule as fromSources: the cache path is set only when the item's
            // version equals the entry's size. Otherwise the item is returned unchanged.
            if (fileItem.version == cacheModel.size) {
                return fileItem.copy(
                    cachePath = File(cacheModel.cachePath, File(cacheModel.path).name).absolutePath
                )
            } else return fileItem
        }

        fun fromUpload(uploadModel: FileUploadModel): FileItem {
            // check throws IllegalStateException when isNullMismatch returns false for the source
            // and temp paths.
            check(isNullMismatch(uploadModel.sourcePath, uploadModel.tempPath))

            var operation: OperationUpload? = null
            if (uploadModel.status != FileUploadModel.Status.FINALIZED.name) {
                operation = OperationUpload(uploadModel.destPath, uploadModel.progress)
                if (uploadModel.status == FileUploadModel.Status.ERROR.name)
                    operation.error = IOException("Upload error")
                if (uploadModel.status == FileUploadModel.Status.DONE.name)
                    operation.isDone = true
            }

            val file = File(uploadModel.destPath)
            val name = file.name
            // Only the extension decides the icon, and unmatched extensions give UNKNOWN.
            val iconType = IconType.findByExtension(file.extension)
            // The local size holds uploadedSize and fills both timestamps, while the size field
            // takes the model's size.
            val size = uploadModel.uploadedSize
            return FileItem(
                path = uploadModel.destPath,
                name = name,
                isDirectory = false,
                iconType = iconType,
                thumbSmallUrl = null,
                thumbMediumUrl = null,
                previewUrl = null,
                size = uploadModel.size,
                createdAt = size,
                modifiedAt = size,
                version = 0,
                offlineStatus = OfflineStatus.UNAVAILABLE,
                localPath = uploadModel.sourcePath,
                publicHash = null,
                publicHashCreatedAt = 0,
                mimeType = null,
                operation = operation,
                cachePath = null,
            )
        }
    }

    // Parcelable implementation
    override fun describeContents() = 0

    /**
     * The write order here must match createItem field for field. Booleans are written as 1 or 0,
     * enums by name, and the operation through Java serialization.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(path)
        out.writeString(name)
        out.writeInt(if (this.isDirectory) 1 else 0)
        out.writeString(iconType.name)
        out.writeString(thumbSmallUrl)
        out.writeString(thumbMediumUrl)
        out.writeString(previewUrl)
        out.writeLong(size)
        out.writeLong(createdAt)
        out.writeLong(modifiedAt)
        out.writeLong(version)
        out.writeString(offlineStatus.name)
        out.writeString(localPath)
        out.writeString(publicHash)
        out.writeLong(publicHashCreatedAt)
        out.writeString(mimeType)
        out.writeSerializable(operation)
        out.writeString(cachePath)
    }

    /**
     * Each key is matched exactly against server icon-type strings. Extensions are lowercase and
     * compared case-sensitively, so "JPG" maps to UNKNOWN.
     */
    enum class IconType(val key: String, val extensions: List<String>) {
        UNKNOWN("unknown", emptyList()),
        FOLDER("folder", emptyList()),
        IMAGE("image", listOf("jpg", "png", "gif")),
        EBOOK("ebook", listOf("ebook")),
        EBOOK_ADOBE("ebook_adobe", listOf("pdf")),
        ARCHIVE("archive", listOf("zip", "rar", "7z")),
        AUDIO("audio", listOf("mp3", "wma")),
        APPLICATION("application", listOf("exe", "apk")),
        VIDEO("video", listOf("mp4", "mkv", "avi")),
        SPREADSHEET("spreadsheet", emptyList()),
        SPREADSHEET_OFFICE("spreadsheet_office", listOf("xls", "xlsx")),
        DOCUMENT("document", emptyList()),
        DOCUMENT_OFFICE("document_office", listOf("doc", "docx")),
        DOCUMENT_TEXT("document_text", listOf("txt")),
        PRESENTATION("presentation", emptyList()),
        PRESENTATION_OFFICE("presentation_office", listOf("ppt", "pptx")),
        BINARY("binary", listOf("bin"));

        companion object {
            fun findByKey(key: String?) = key?.let {
                // A null key or an unmatched key both give UNKNOWN, so callers cannot tell them
                // apart.
                values().find { it.key == key } ?: IconType.UNKNOWN
            } ?: IconType.UNKNOWN

            fun findByExtension(extension: String?) = extension?.let {
                values().find { it.extensions.contains(extension) } ?: IconType.UNKNOWN
            } ?: IconType.UNKNOWN

            /**
             * These return null only for null input. Any non-null input returns a value, at worst
             * UNKNOWN.
             */
            fun findByKeyOrNull(key: String?) = key?.let { findByKey(key) }

            fun findByExtensionOrNull(extension: String?) = extension?.let { findByExtension(extension) }
        }
    }

    /**
     * The values are stored and restored by name in the parcel, so renaming a constant breaks
     * reading older parcels.
     */
    enum class OfflineStatus {
        UNAVAILABLE,
        PROCESSING,
        AVAILABLE,
        ERROR,
    }
}
