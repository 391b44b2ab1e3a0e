/*
 * Tracks which remote paths are watched by mapping each path to a WatchStatus flag, with every
 * access locked on the map itself. Adding creates or re-enables an entry, while removing only
 * clears the flag and keeps the entry. Reloading reads the remote path of every offline model from
 * Realm and rebuilds the map from those paths.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.logging.Logger

internal class RemoteObserverRegistry {

    private val watchers = hashMapOf<String, WatchStatus>()

    fun addRemoteWatch(remotePath: String) {
        synchronized(watchers) {
            var status: WatchStatus? = watchers[remotePath]
            if (status == null) {
                status = WatchStatus()
                watchers[remotePath] = status
            }
            // Re-adding an existing path reuses its entry, so duplicate paths leave one entry
            // each.
            status.isWatching = true
            Logger.getDefaultLogger().verbose("RemoteWatch", "Remote observer added for $remotePath")
        }
    }

    fun removeRemoteWatch(remotePath: String) {
        synchronized(watchers) {
            // An unknown path is ignored, and the entry stays in the map with isWatching false.
            watchers[remotePath]?.let { it.isWatching = false }
            Logger.getDefaultLogger().verbose("RemoteWatch", "Remote observer removed for $remotePath")
        }
    }

    fun reloadRemoteWatches() {
        Logger.getDefaultLogger().info("RemoteWatch", "Creating remote observers for the first time")
        // use closes the realm once the paths are read, and the query runs before the lock is
        // taken.
        val remotePaths = FileManager.instance.realm.use { realm ->
            realm.where(FileOfflineModel::class.java).findAll().map { it.remotePath }
        }
        synchronized(watchers) {
            watchers.clear()
            // addRemoteWatch takes the same monitor again, which JVM locks allow on the thread
            // that already holds it.
            remotePaths.forEach { addRemoteWatch(it) }
            Logger.getDefaultLogger().info("RemoteWatch", "All remote observers added")
        }
    }

    fun clearRemoteWatches() {
        Logger.getDefaultLogger().info("RemoteWatch", "Destroying remote observers")
        synchronized(watchers) { watchers.clear() }
    }

    private data class WatchStatus(var isWatching: Boolean = false)
}
