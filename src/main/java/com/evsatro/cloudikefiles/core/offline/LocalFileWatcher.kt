/*
 * Keeps one FileObserver per local path of an offline file, keyed by that path in a map guarded by
 * the map's own monitor. Paths arrive one at a time through addObserver and removeObserver, or in
 * bulk from the stored offline models through initObservers. destroyObservers stops and drops
 * every entry. Adding a path that already has an observer stops the old one first, so each key
 * maps to a single watching observer. The per-observer active flag only changes which message is
 * logged when a write is closed.
 */
package com.evsatro.cloudikefiles.core.offline

import android.os.FileObserver
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.logging.Logger
import java.util.HashMap

/**
 * Class responsible for creating and destroying
 * file system observers for files stored in offline storage.
 *
 * Observers only log the CLOSE_WRITE events they receive.
 */
class LocalFileWatcher {
    /**
     * Keyed by local path; every read and write of this map happens inside
     * synchronized(observers).
     */
    private val observers: HashMap<String, LocalObserver> = HashMap()

    fun addObserver(localPath: String) {
        Logger.getDefaultLogger().info(TAG, "Adding observer. localPath: '$localPath'")
        synchronized(observers) {
            // stopObserver takes the same monitor again, which is allowed because JVM monitors are
            // reentrant.
            if (stopObserver(localPath))
                Logger.getDefaultLogger().warn(TAG, "Existing observer was found and removed")

            val observer = LocalObserver(localPath)
            observers.put(localPath, observer)
            // Watching starts under the lock, so a concurrent add or remove only sees the observer
            // once it is in the map and watching.
            observer.startWatching()
        }
    }

    fun removeObserver(localPath: String) {
        Logger.getDefaultLogger().info(TAG, "Removing observer. localPath: '$localPath'")
        if (!stopObserver(localPath)) {
            Logger.getDefaultLogger().warn(TAG, "Observer for localPath '$localPath' not found")
        }
    }

    /**
     * An unknown path is only logged as an error; no observer is created for it.
     */
    fun setObserverActive(localPath: String, active: Boolean) {
        synchronized(observers) {
            val observer = observers[localPath]
            if (observer != null) {
                observer.active = active
            } else {
                Logger.getDefaultLogger().error(TAG, "Observer not found for $localPath")
            }
        }
    }

    /**
     * Returns true only when an observer was present, and that observer is stopped before its
     * entry is removed.
     */
    private fun stopObserver(localPath: String): Boolean {
        synchronized(observers) {
            val observer = observers[localPath]
            if (observer != null) {
                Logger.getDefaultLogger().info(TAG, "Stopping observer for localPath: '$localPath'")
                observer.stopWatching()
                observers.remove(localPath)
                return true
            }
            return false
        }
    }

    fun initObservers() {
        Logger.getDefaultLogger().verbose(TAG, "Creating local observers for the first time")
        // use closes the Realm before the lock is taken, so the query never runs while observers
        // is held; only the localPath strings leave the block.
        val offlineModels = FileManager.instance.realm.use { realm ->
            realm.where(FileOfflineModel::class.java)
                .findAll()
                .map { it.localPath }
        }

        synchronized(observers) {
            for (localPath in offlineModels) {
                val observer = LocalObserver(localPath)
                observers.put(localPath, observer)
                observer.startWatching()
            }
        }
    }

    fun destroyObservers() {
        Logger.getDefaultLogger().verbose(TAG, "Destroying local observers")
        synchronized(observers) {
            for (entry in observers.entries) {
                entry.value.stopWatching()
            }
            observers.clear()
        }
    }

    private class LocalObserver(localPath: String) : FileObserver(localPath, FileObserver.CLOSE_WRITE) {
        /**
         * Volatile because setObserverActive writes it on the caller's thread, while onEvent reads
         * it on the thread FileObserver delivers events on.
         */
        @Volatile var active = true

        override fun onEvent(event: Int, path: String?) {
            if (active)
                Logger.getDefaultLogger().info(TAG, "File modification detected: '$path'")
            else
                Logger.getDefaultLogger().info(TAG, "File modification detected but observer is inactive: '$path'")
        }
    }

    companion object {
        private const val TAG = "LocalWatch"
    }
}
