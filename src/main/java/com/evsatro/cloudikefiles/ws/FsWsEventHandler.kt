/*
 * Applies filesystem change events, received as JSON, to the local Realm file cache. handleEvent
 * reads the type and path and rewrites version in place. Depending on the type, it then fetches
 * and caches fresh item metadata, deletes the cached node subtree in a write transaction, or does
 * both. Moves delete the old entry before fetching, while renames delete it only after the new
 * item has loaded. Every fetch subscription is kept in one shared CompositeDisposable.
 */
package com.evsatro.cloudikefiles.ws

import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.cache.withTrailingSlash
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.core.filebrowser.DirectorySyncOnSubscribe
import com.evsatro.cloudikefiles.core.filebrowser.ItemMetadataFetcher
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.CompletableSubject
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

object FsWsEventHandler {
	
	private const val TAG = "FsWsEventHandler"
	
	/**
	 * Collects the subscriptions started by loadItemMeta and loadItemMetaCompletable.
	 */
	private val disposables = CompositeDisposable()
	
	/**
	 * Removes the first cached entity whose path matches exactly, together with its descendants,
	 * and does nothing if none matches. It must run inside a write transaction, which deleteNode
	 * provides.
	 */
	private fun deleteNodeEntity(nodePath: String, realm: Realm) {
		val node = realm.where(FileEntity::class.java)
			.equalTo("path", nodePath).findFirst()
		if (node != null) {
			DirectorySyncOnSubscribe.deleteNodeRecursively(node, realm)
		}
	}
	
	fun handleEvent(event: JSONObject) {
		Logger.getDefaultLogger().info(TAG, "Event received $event")
		val eventType = event.getString("type")
		Logger.getDefaultLogger().info(TAG, "Event received of type '$eventType'")
		// Events that arrive before FileManager is prepared are dropped, not queued.
		if (!FileManager.instance.isPrepared) {
			Logger.getDefaultLogger().warn(TAG, "FileManager is not prepared to work")
			return
		}
		
		// A missing path is tolerated because the storage_info branch never uses it.
		val path = try {
			event.getString("path")
		} catch (e: JSONException) {
			""
		}
		
		// Mutates the caller's JSONObject, turning a string version such as "42" into the Long 42.
		parseVersion(event)
		
		when (eventType) {
			"folder_created" -> loadItemMeta(path)
			"file_created" -> loadItemMeta(path)
			
			"folder_moved" -> {
				// If oldpath is missing, the warning is logged and the new path is still loaded.
				try {
					val oldpath = event.getString("oldpath")
					deleteNode(oldpath)
				} catch (e: JSONException) {
					Logger.getDefaultLogger().warn(TAG, "No value for 'oldpath'", e)
				}
				loadItemMeta(path)
			}
			
			"file_moved" -> {
				try {
					val oldpath = event.getString("oldpath")
					deleteNode(oldpath)
				} catch (e: JSONException) {
					Logger.getDefaultLogger().warn(TAG, "No value for 'oldpath'", e)
				}
				loadItemMeta(path)
			}
			
			"folder_renamed" -> {
				val oldPath = try {
					// Rebuilds the old path from the new path's parent, with a trailing slash,
					// plus oldname.
					parentPath(path).withTrailingSlash() + event.getString("oldname")
				} catch (e: JSONException) {
					Logger.getDefaultLogger().warn(TAG, "No value for 'oldname'", e)
					null
				}
				// If the fetch fails, the empty onError leaves the old node cached.
				if (oldPath != null) {
					// The old node is removed only after the renamed one has been loaded
					loadItemMetaCompletable(path)
						.subscribeBy(onError = {}, onComplete = {
							deleteNode(oldPath)
						})
				} else {
					// Without oldname, the stale entry cannot be located, so only the new item is
					// loaded.
					loadItemMeta(path)
				}
			}
			
			"file_renamed" -> {
				val oldPath = try {
					parentPath(path).withTrailingSlash() + event.getString("oldname")
				} catch (e: JSONException) {
					Logger.getDefaultLogger().warn(TAG, "No value for 'oldname'", e)
					null
				}
				if (oldPath != null) {
					// Uses the same ordering as folders: the old file entry is deleted only once
					// the fetch completes.
					loadItemMetaCompletable(path)
						.subscribeBy(onError = {}, onComplete = {
							deleteNode(oldPath)
						})
				} else {
					loadItemMeta(path)
				}
			}
			
			"file_deleted" -> deleteNode(path)
			"folder_deleted" -> deleteNode(path)
			
			"folder_undeleted" -> {
				loadItemMeta(path)
			}
			"file_undeleted" -> {
				loadItemMeta(path)
			}
			
			"file_new_content", "file_version_restored" -> {
				// New content invalidates the cached file data for this path as well as refreshing
				// its metadata.
				loadItemMeta(path)
				FileManager.cacheManager.removeCacheItem(path)
			}
			
			"link_created" -> {
				loadItemMeta(path)
			}
			"link_deleted" -> {
				loadItemMeta(path)
			}
			
			"storage_info" -> {
			}
		}
	}
	
	private fun parseVersion(event: JSONObject) {
		try {
			// If version is absent, a JSONException is thrown and the event is left unchanged.
			val version = event.getString("version")
			event.remove("version")
			event.put("version", version.toLong())
		} catch (e: JSONException) {
			Logger.getDefaultLogger().debug(TAG, "Error getting version, ${e.message}")
		} catch (e: TypeCastException) {
			Logger.getDefaultLogger().debug(TAG, "Error getting version, ${e.message}")
		}
	}
	
	private fun deleteNode(nodePath: String) {
		// The root entry is never deleted, even when an event names it.
		if (nodePath == "/") {
			Logger.getDefaultLogger().error(TAG, "Can't delete root folder: '$nodePath'")
			return
		}
		// use closes the Realm instance afterwards, and executeTransaction rolls back if
		// deleteNodeEntity throws.
		FileManager.instance.realm.use {
			it.executeTransaction { realm -> deleteNodeEntity(nodePath, realm) }
		}
	}
	
	private fun loadItemMeta(path: String) {
		disposables += ItemMetadataFetcher.fetchAndCacheItem(path)
			.subscribeBy(
				onError = { Logger.getDefaultLogger().warn(TAG, "Error loading item meta", it) },
				onSuccess = {}
			)
	}
	
	private fun loadItemMetaCompletable(path: String): Completable {
		// The fetch is subscribed here, so it starts even if the returned Completable is never
		// subscribed. Late subscribers still receive the subject's terminal event.
		val subject = CompletableSubject.create()
		disposables += ItemMetadataFetcher.fetchAndCacheItem(path)
			.subscribeBy(
				onError = {
					Logger.getDefaultLogger().warn(TAG, "Error loading item meta", it)
					subject.onError(it)
				},
				onSuccess = { subject.onComplete() }
			)
		return subject
	}
}
