/*
 * Keeps local copies of remote files under the app's primary external files directory, in a
 * "cache" folder with one subfolder per remote parent directory named by an MD5 hex digest, plus
 * an "offline" folder. Each cached file has a CacheEntry record in Realm holding its remote path
 * and local folder, and file-system changes are paired with Realm transactions so both stay in
 * step. Renames move both the record and the local file. Whole-cache clearing, size reporting and
 * a background sweep of files older than the expiry delta work from the same path rules.
 */
package com.evsatro.cloudikefiles.core.cache

import androidx.core.content.ContextCompat
import com.evsatro.cloudikefiles.cache.FileUtil
import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.CacheEntry
import com.evsatro.logging.Logger
import io.realm.Realm
import java.io.File
import java.io.IOException
import java.security.MessageDigest

class CacheManager {

    /**
     * Builds the path from getExternalFilesPath without creating anything, so the folder may not
     * exist yet; callers that write should use ensureCacheDir.
     */
    fun getCachePath(withSeparator: Boolean): String {
        val cachePath = "${getExternalFilesPath(true)}cache"
        return if (withSeparator) "$cachePath${File.separatorChar}" else cachePath
    }

    /**
     * Uses mkdir, not mkdirs, so it relies on the external files directory already existing.
     */
    fun ensureCacheDir(withSeparator: Boolean = true): String {
        val cachePath = "${getExternalFilesPath(true)}cache"
        val cacheDir = File(cachePath)
        if (!cacheDir.exists()) cacheDir.mkdir()
        return if (withSeparator) "$cachePath${File.separatorChar}" else cachePath
    }

    fun getOfflinePath(withSeparator: Boolean): String {
        val offlinePath = "${getExternalFilesPath(true)}offline"
        return if (withSeparator) "$offlinePath${File.separatorChar}" else offlinePath
    }

    /**
     * getExternalFilesDirs puts primary storage at index 0, and an entry is null when that storage
     * is not mounted; that case is turned into an IOException rather than returning a bad path.
     */
    fun getExternalFilesPath(withSeparator: Boolean = true): String {
        val externalFilesDirs = ContextCompat.getExternalFilesDirs(FileManager.appContext, null)
        val externalFilesDir: File? = externalFilesDirs[0]
        if (externalFilesDir == null) {
            throw IOException(
                "Failed to mount external files directory. " +
                        "Please make sure your device is not connected to any external device. " +
                        "If this is not the case try to reboot your device to eliminate this problem."
            )
        }
        val path = externalFilesDir.absolutePath
        return if (withSeparator) "$path${File.separatorChar}" else path
    }

    /**
     * Copies the item's version into the size field and stores the given folder as cachePath,
     * which callers get from prepareCacheFile.
     */
    fun createCacheItem(fileItem: FileItem, cacheDirPath: String): CacheEntry {
        return CacheEntry().also {
            it.path = fileItem.path
            it.directory = parentPath(fileItem.path)
            it.size = fileItem.version
            it.cachePath = cacheDirPath
        }
    }

    /**
     * Maps a remote path to its local folder, for example "/docs/a.txt" goes to
     * ".../cache/<32-char MD5 of the parent path>/a.txt", so files sharing a remote parent share a
     * folder; returns the folder, not the file path.
     */
    fun prepareCacheFile(remotePath: String, deleteExisting: Boolean = true): String {
        val rp = parentPath(remotePath)
        val cacheDirPath = "${ensureCacheDir()}${md5Hex(rp)}"
        val cacheDir = File(cacheDirPath)
        if (!cacheDir.exists()) cacheDir.mkdir()

        val file = File(cacheDir, File(remotePath).name)
        // Clearing a stale copy lets a download or rename write to a free name.
        if (file.exists() && deleteExisting) file.delete()

        return cacheDirPath
    }

    fun reassignCacheItem(oldRemotePath: String, newFileItem: FileItem): Boolean =
        reassignCacheItem(oldRemotePath, newFileItem.path)

    /**
     * Returns false when the paths are equal or no entry exists for the old path; the Realm is
     * closed by use after the transaction.
     */
    fun reassignCacheItem(oldRemotePath: String, newRemotePath: String): Boolean {
        if (oldRemotePath == newRemotePath) return false
        var reassigned = false
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { reassigned = reassignInRealm(oldRemotePath, newRemotePath, it) }
        }
        return reassigned
    }

    private fun reassignInRealm(
        oldRemotePath: String,
        newRemotePath: String,
        realm: Realm
    ): Boolean {
        val oldCacheItem = realm.where(CacheEntry::class.java).equalTo("path", oldRemotePath).findFirst() ?: return false
        // Taken before the old record is deleted, because a deleted Realm object can no longer be
        // read.
        val oldFile = File(oldCacheItem.cachePath, File(oldCacheItem.path).name)

        // Drops the first entry already held under the new path so the copied record does not sit
        // beside it.
        realm.where(CacheEntry::class.java).equalTo("path", newRemotePath).findFirst()?.deleteFromRealm()

        // Add cache entity with new name
        CacheEntry().also {
            it.path = newRemotePath
            it.directory = parentPath(newRemotePath)
            // Passing true deletes any file already at the new location so the rename below has a
            // free target.
            it.cachePath = prepareCacheFile(newRemotePath, true)
            it.size = oldCacheItem.size
        }.let { realm.copyToRealm(it) }.also {
            Logger.getDefaultLogger().debug(TAG, "Cache item reassigned from $oldCacheItem to $it")

            // Rename old file in cache to new name if required
            val newFile = File(it.cachePath, File(it.path).name)
            // Old and new paths can resolve to the same local file, and then no rename is needed.
            if (oldFile != newFile) {
                val renamed = oldFile.renameTo(newFile)
                Logger.getDefaultLogger().debug(TAG, "Cached local file renamed from '$oldFile' to '$newFile'; Result: $renamed")
            }
        }

        // Delete old cache entity
        oldCacheItem.deleteFromRealm()
        return true
    }

    /**
     * Synchronized on this instance, so removals through the same CacheManager run one at a time.
     */
    @Synchronized
    fun removeCacheItem(remotePath: String): Boolean {
        Logger.getDefaultLogger().debug(TAG, "Removing file $remotePath")
        var modelFound = false
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { modelFound = removeInRealm(remotePath, it) }
        }
        return modelFound
    }

    /**
     * Deletes the local file before the record; the file delete result is not checked, and a
     * missing record gives false with a warning.
     */
    private fun removeInRealm(remotePath: String, realm: Realm): Boolean {
        val dbItem = realm.where(CacheEntry::class.java).equalTo("path", remotePath).findFirst()
        return if (dbItem != null) {
            File(dbItem.cachePath, File(dbItem.path).name).delete()
            dbItem.deleteFromRealm()
            Logger.getDefaultLogger().debug(TAG, "File removed '$remotePath'")
            true
        } else {
            Logger.getDefaultLogger().warn(TAG, "Cache model not found for item $remotePath")
            false
        }
    }

    // Hex-encoded MD5 digest of the given string
    private fun md5Hex(value: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
        // name.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Files are removed first, then every CacheEntry in one transaction, so no record survives
     * without a folder to match.
     */
    fun clearCache() {
        val cachePath = getCachePath(false)
        Logger.getDefaultLogger().info(TAG, "Deleting cache dir: $cachePath")
        val deleted = File(cachePath).deleteRecursively()
        Logger.getDefaultLogger().info(TAG, "Cache dir deleted: $cachePath; result: $deleted")

        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { it.delete(CacheEntry::class.java) }
        }
    }

    fun getCacheSize(): Long =
        FileUtil.computeSize(File(getCachePath(false))).also {
            Logger.getDefaultLogger().debug(TAG, "Calculated cache size $it")
        }

    fun clearOfflineCache() {
        val offlinePath = getOfflinePath(false)
        Logger.getDefaultLogger().info(TAG, "Deleting offline dir: $offlinePath")
        val deleted = File(offlinePath).deleteRecursively()
        Logger.getDefaultLogger().info(TAG, "Offline dir deleted: $offlinePath; result: $deleted")
    }

    /**
     * Each call starts a new thread, and the Realm is opened inside deleteOldFiles so it belongs
     * to that thread.
     */
    fun startOldFilesCleanup() {
        Thread(this::deleteOldFiles).start()
    }

    private fun deleteOldFiles() {
        val nowDate = System.currentTimeMillis()
        Logger.getDefaultLogger().info(TAG, "Deleting old cache files; current time: $nowDate")
        FileManager.instance.realm.use { realm ->
            var deletedCount = 0
            realm.where(CacheEntry::class.java).findAll()?.let { cacheItems ->
                for (cacheItem in cacheItems) {
                    // Rebuilds the local file as cachePath plus the last segment of the remote
                    // path, the same file the other methods use.
                    val file = File("${cacheItem.cachePath}${File.separator}${cacheItem.path.substringAfterLast(File.separator)}")
                    if (file.exists()) {
                        val lastModifiedDate = file.lastModified()
                        // Fresh files keep both the file and its cache entry
                        if (lastModifiedDate == 0L || lastModifiedDate >= nowDate - CACHE_EXPIRE_DELTA) continue
                        Logger.getDefaultLogger().warn(TAG, "Deleting file '${file.absolutePath}'; lastModified: $lastModifiedDate")
                        file.delete()
                        deletedCount++

                        val parent = file.parentFile
                        // A parent is removed only when it is now empty; list() returns null on an
                        // I/O error, which keeps the folder.
                        if (parent?.list()?.isEmpty() == true) {
                            Logger.getDefaultLogger().warn(TAG, "Deleting parent directory ${parent.absolutePath}")
                            parent.delete()
                        }
                    }
                    // Entries reach this line when the file is missing or was just deleted, each
                    // in its own transaction; fresh files skip it via continue.
                    realm.executeTransaction { cacheItem.deleteFromRealm() }
                }
            }
            Logger.getDefaultLogger().info(TAG, "Old cache files deleted: $deletedCount")
        }
    }

    companion object {
        private const val TAG = "CacheMgr"
        /**
         * Equals 2,592,000,000 ms; a file modified before now minus this value is treated as
         * expired.
         */
        private const val CACHE_EXPIRE_DELTA = 1000L * 60 * 60 * 24 * 30  // 30 days
    }
}
