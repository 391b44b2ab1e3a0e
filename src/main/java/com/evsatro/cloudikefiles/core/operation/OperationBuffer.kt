/*
 * Keeps one pending file operation per path, and every public method is synchronized on the buffer
 * so callers on different threads see one consistent map. An entry is added with addOperation and
 * marked finished, with an optional error, by setDone or setDoneForPathList. Only after that can
 * purgeDone or purgeDoneForPathSet remove it. changeSubject emits on addOperation only, not when
 * entries are marked or purged.
 */
package com.evsatro.cloudikefiles.core.operation

import com.evsatro.cloudikefiles.cache.divider
import com.evsatro.cloudikefiles.core.dto.OperationWrapper
import com.evsatro.logging.Logger
import io.reactivex.subjects.BehaviorSubject

class OperationBuffer {

    companion object {
        private const val TAG = "OperationBuffer"
    }

    /**
     * Keyed by path, so adding a second operation for the same path replaces the first.
     */
    private val operations = hashMapOf<String, OperationWrapper>()

    /**
     * Created with a default value, so each new subscriber gets Unit at once and then one Unit per
     * addOperation.
     */
    val changeSubject: BehaviorSubject<Unit> = BehaviorSubject.createDefault(Unit)

    @Synchronized
    fun getOperations(): MutableMap<String, OperationWrapper> {
        // Copies the map under the lock, so callers may iterate or change the copy without
        // touching the buffer. The OperationWrapper objects in it are still shared with the
        // buffer.
        return hashMapOf<String, OperationWrapper>().apply { putAll(operations) }
    }

    @Synchronized
    fun getOperation(path: String): OperationWrapper? {
        return operations[path]
    }

    @Synchronized
    fun addOperation(path: String, container: OperationWrapper) {
        operations[path] = container
        Logger.getDefaultLogger().info(TAG, "Add operation for path\n   file path - '$path'\n   operation type - ${container.operation}\n$divider")
        changeSubject.onNext(Unit)
    }

    @Synchronized
    fun setDone(path: String, error: Throwable? = null) {
        val container = operations[path]
        // An unknown path is only logged and does not throw.
        if (container == null) {
            Logger.getDefaultLogger().info(TAG, "Set done operation: path not found '$path'")
        } else {
            container.operation.error = error
            container.operation.isDone = true
            Logger.getDefaultLogger().info(TAG, "Set done operation for path\n   path - '$path'\n   operation type - ${container.operation}\n   error - ${container.operation.error}\n$divider")
        }
    }

    @Synchronized
    fun setDoneForPathList(pathList: List<String>, error: Throwable? = null) {
        val successPathListString = buildString {
            pathList.forEach {
                val container = operations[it]
                if (container != null) {
                    container.operation.error = error
                    container.operation.isDone = true
                    append("       $it - ${container.operation}\n")
                }
            }
        }
        // This second pass lists the paths that have no entry, and both passes run under the same
        // lock. For [a, b] with only a registered, a is marked done and b appears under not found.
        val errorPathListString = buildString {
            pathList.forEach {
                val container = operations[it]
                if (container == null) {
                    append("       $it\n")
                }
            }
        }
        Logger.getDefaultLogger().info(TAG, "Set done operation for path list\n   successful set done operation for path list:\n$successPathListString   not found operation for path list:\n$errorPathListString")
    }

    @Synchronized
    fun purgeDone(path: String) {
        val container = operations[path]
        // The else branch covers both a missing path and an entry not yet marked done, and neither
        // is removed.
        if (container != null && container.operation.isDone) {
            operations.remove(path)
            Logger.getDefaultLogger().info(TAG, "Purge done operation for path\n   path - '$path'\n   operation - ${container.operation}\n$divider")
        } else {
            Logger.getDefaultLogger().info(TAG, "Operation purged: not found path - '$path'")
        }
    }

    @Synchronized
    fun purgeDoneForPathSet(pathList: Set<String>) {
        val doneOperationPathListString = buildString {
            pathList.forEach {
                val container = operations[it]
                // The loop walks pathList, not the map, so removing entries here does not disturb
                // the iteration. Unfinished or unknown paths are skipped without a log line.
                if (container != null && container.operation.isDone) {
                    operations.remove(it)
                    append("       $it - ${container.operation}\n")
                }
            }
        }
        Logger.getDefaultLogger().info(TAG, "Purge done operation result for path list\n   done operation for path list:\n$doneOperationPathListString")
    }

}
