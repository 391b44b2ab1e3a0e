/*
 * Runs remote file operations and tracks each one in an OperationBuffer keyed by the item's path:
 * rename, delete, copy, move, directory creation, link creation and deletion, and bulk delete.
 * Each single-item method logs and validates the name where needed. If the buffer already holds an
 * unfinished operation for that path, the method returns that operation's pending result.
 * Otherwise it registers a wrapper around a new SingleSubject and hands the REST call to execute.
 * execute subscribes at once on the io scheduler and turns a 200 body into a FileItem or waits on
 * an accepted task. onSuccess or onError then marks the buffer entry done, updates offline and
 * cache state, refetches directories and completes the subject. Every method that starts a request
 * is @Synchronized, so the check-then-add on the buffer is not interleaved between callers.
 */
package com.evsatro.cloudikefiles.core.operation

import com.evsatro.cloudikefiles.cache.divider
import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.cloudikefiles.cache.validateFileName
import com.evsatro.cloudikefiles.cache.withTrailingSlash
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.dto.OperationBase
import com.evsatro.cloudikefiles.core.dto.OperationCopy
import com.evsatro.cloudikefiles.core.dto.OperationCreate
import com.evsatro.cloudikefiles.core.dto.OperationDelete
import com.evsatro.cloudikefiles.core.dto.OperationLink
import com.evsatro.cloudikefiles.core.dto.OperationMove
import com.evsatro.cloudikefiles.core.dto.OperationRename
import com.evsatro.cloudikefiles.core.dto.OperationWrapper
import com.evsatro.cloudikefiles.core.entity.CacheEntry
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.exception.AlreadyExistsException
import com.evsatro.cloudikefiles.core.exception.InvalidFileNameException
import com.evsatro.cloudikefiles.core.exception.SameFolderException
import com.evsatro.cloudikefiles.rest.RestApi
import com.evsatro.cloudikefiles.rest.dto.FileFromTo
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.FileMultiDeleteRequest
import com.evsatro.cloudikefiles.rest.dto.FileRenameReq
import com.evsatro.cloudikefiles.rest.dto.FolderCreateReq
import com.evsatro.cloudikefiles.rest.dto.FolderDeleteReq
import com.evsatro.cloudikefiles.rest.dto.LinkCreateRequest
import com.evsatro.cloudikefiles.rest.dto.LinkDeleteRequest
import com.evsatro.cloudikefiles.rest.dto.TaskStatusLocation
import com.evsatro.cloudikefiles.rest.mapHttpErrors
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.logging.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.HttpURLConnection
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * One instance owns one buffer and one lazily built RestApi. All knowledge of pending operations
 * lives in that buffer.
 */
class FileOperations {
    /**
     * EvsatroServiceFactory is itself a () -> RestApi, so the client is built on first use, not
     * when this class is constructed.
     */
    internal val evsatroService: RestApi by lazy(EvsatroServiceFactory)

    /**
     * This is the per-path store that every starting method checks before adding its own entry,
     * and that the completion callbacks mark done. Its done flag decides whether a repeat call
     * joins the old result or starts a new request.
     */
    private val buffer = OperationBuffer()
    /**
     * It is typed as Observable, so the declared type offers subscription to buffer changes
     * without the subject's emit methods.
     */
    internal val changeSubject: Observable<Unit> = buffer.changeSubject as Observable<Unit>

    internal fun getOperations(): Map<String, OperationWrapper> {
        return buffer.getOperations()
    }

    /**
     * Returns only the operation part of the wrapper, or null when the buffer has no entry for the
     * path.
     */
    internal fun getOperation(path: String): OperationBase? {
        return buffer.getOperation(path)?.operation
    }

    internal fun purgePaths(pathList: Set<String>) {
        buffer.purgeDoneForPathSet(pathList)
    }

    internal fun purgeDone(nodePath: String) {
        buffer.purgeDone(nodePath)
    }

    //region New Operations

    @Synchronized
    internal fun rename(fileItem: FileItem, newName: String): Single<FileItem> {
        // The old name is logged as the text after the last '/'. For example, '/docs/a.txt' logs
        // 'a.txt'.
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start rename operation\n" +
                    "   rename from - '${fileItem.path.substringAfterLast('/')}'\n" +
                    "   rename to   - '$newName'\n" +
                    "   for file item - $fileItem\n" +
                    divider
        )

        val path = fileItem.path

        // A non-null result from validateFileName is the rejection reason. The error is returned
        // before any buffer entry or request exists, so an invalid name leaves the buffer
        // untouched.
        validateFileName(newName)?.let {
            return Single.error(InvalidFileNameException(it, null, newName, null))
        }

        // The join is keyed on path alone. Any unfinished operation on this path is returned,
        // whatever its type, while a done entry does not block a new rename.
        buffer.getOperation(path)?.let {
            if (!it.operation.isDone) {
                Logger.getDefaultLogger().verbose("FsOperations", "Rename operation for this path already exists " +
                        "  path - '$path'\n" +
                        divider
                )
                return it.result
            }
        }

        // This is the post-rename path used to reassign offline and cache entries. If parentPath
        // gives '/docs' for '/docs/a.txt' and newName is 'b.txt', newPath is '/docs/b.txt'.
        val newPath = parentPath(path).withTrailingSlash() + newName
        // The same subject goes into the buffer wrapper and back to the caller, so this caller and
        // later duplicate callers share one outcome. SingleSubject replays its terminal event to
        // late subscribers.
        val resultSubj = SingleSubject.create<FileItem>()

        val operation = wrap(
                operation = OperationRename(
                        path = path,
                        newName = newName
                ),
                result = resultSubj
        )
        val request = FileRenameReq(path = path, newName = newName)

        // The entry is added before execute subscribes, so it is in place before the completion
        // callbacks call setDone for this path.
        buffer.addOperation(path, operation)

        // Only the parent is refetched. The (old, new) pair lets onSuccess move offline and cache
        // entries. RENAME makes a 403 surface as AlreadyExistsException.
        return execute(
                path,
                evsatroService.renameFile(FileManager.instance.token, request),
                resultSubj,
                setOf(parentPath(path)),
                Pair(path, newPath),
                isOfflineDelete = false,
                operationType = OperationType.RENAME,
        )
    }

    @Synchronized
    internal fun delete(
            fileItem: FileItem,
            onlyEmpty: Boolean = false,
            withoutTrash: Boolean = false
    ): Single<FileItem> {
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start delete operation\n" +
                    "   onlyEmpty - $onlyEmpty\n" +
                    "   withoutTrash - $withoutTrash\n" +
                    "   for file item - $fileItem\n" +
                    divider
        )

        val path = fileItem.path

        // This is the same per-path join as in rename. An unfinished operation of any type on this
        // path is returned instead.
        buffer.getOperation(path)?.let {
            if (!it.operation.isDone) {
                Logger.getDefaultLogger().verbose("FsOperations", "Delete operation for this path already exists " +
                        "  path - '$path'\n" +
                        divider
                )
                return it.result
            }
        }

        val resultSubj = SingleSubject.create<FileItem>()
        val operation = wrap(
                operation = OperationDelete(
                        path = path,
                ),
                result = resultSubj
        )
        val request = FolderDeleteReq(path = path, onlyEmpty = onlyEmpty, withoutTrash = withoutTrash)

        buffer.addOperation(path, operation)

        // isOfflineDelete makes onSuccess drop the offline copy and the cache item for this path.
        // With no operation type, HTTP errors pass through without remapping.
        return execute(
                path,
                evsatroService.deleteFile(FileManager.instance.token, request),
                resultSubj,
                setOf(parentPath(path)),
                null,
                isOfflineDelete = true,
                operationType = null,
        )
    }

    @Synchronized
    internal fun copy(fileItem: FileItem, destination: String, overwrite: Boolean): Single<FileItem> {
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start copy operation\n" +
                    "   copy from - '${fileItem.path}'\n" +
                    "   copy to   - '$destination'\n" +
                    "   overwrite - $overwrite\n" +
                    "   for file item - $fileItem\n" +
                    divider
        )

        val path = fileItem.path

        // The join uses the source path, so while a copy is unfinished, every other operation
        // started here on the source path returns the copy's result.
        buffer.getOperation(path)?.let {
            if (!it.operation.isDone) {
                Logger.getDefaultLogger().verbose("FsOperations", "Copy operation for this path already exists " +
                        "  path - '$path'\n" +
                        divider
                )
                return it.result
            }
        }

        val resultSubj = SingleSubject.create<FileItem>()
        val operation = wrap(
                operation = OperationCopy(
                        path = fileItem.path,
                        destination = destination
                ),
                result = resultSubj
        )
        val request = FileFromTo(fromPath = path, toPath = destination, overwrite = overwrite)

        buffer.addOperation(path, operation)

        // Both the source's parent and the destination are refetched. No path pair is passed, so
        // the source's offline and cache entries are left as they are.
        return execute(
                path,
                evsatroService.copyFiles(FileManager.instance.token, request),
                resultSubj,
                setOf(parentPath(path), destination),
                null,
                isOfflineDelete = false,
                operationType = null,
        )
    }

    @Synchronized
    internal fun move(fileItem: FileItem, destination: String, overwrite: Boolean): Single<FileItem> {
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start move operation\n" +
                    "   move from - '${fileItem.path}'\n" +
                    "   move to   - '$destination'\n" +
                    "   overwrite - $overwrite\n" +
                    "   for file item - $fileItem\n" +
                    divider
        )

        val path = fileItem.path

        // This is the per-path join on the source path, as in the other single-item methods.
        buffer.getOperation(path)?.let {
            if (!it.operation.isDone) {
                Logger.getDefaultLogger().verbose("FsOperations", "Move operation for this path already exists " +
                        "  path - '$path'\n" +
                        divider
                )
                return it.result
            }
        }

        val resultSubj = SingleSubject.create<FileItem>()
        val operation = wrap(
                operation = OperationMove(
                        path = fileItem.path,
                        destination = destination
                ),
                result = resultSubj
        )
        val request = FileFromTo(fromPath = path, toPath = destination, overwrite = overwrite)
        // The moved item keeps its own name under the destination. For example, '/a/x.txt' moved
        // to '/b' gives '/b/x.txt', taking File.name of the source as the last segment.
        val newPath = destination.withTrailingSlash() + File(fileItem.path).name

        buffer.addOperation(path, operation)

        // MOVE turns a 409 into SameFolderException. The pair lets onSuccess reassign offline and
        // cache entries from the source path to newPath.
        return execute(
                path,
                evsatroService.moveFiles(FileManager.instance.token, request),
                resultSubj,
                setOf(parentPath(path), destination),
                Pair(fileItem.path, newPath),
                isOfflineDelete = false,
                operationType = OperationType.MOVE,
        )
    }

    //endregion

    //region Directory Create

    @Synchronized
    internal fun createDirectory(path: String, unixTime: Long): Single<FileItem> {
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start create directory operation\n" +
                    "   directory path - '$path'\n" +
                    "   modified at - $unixTime\n" +
                    divider
        )

        // Only the last segment is validated. File('/docs/new').name is 'new', and the parent part
        // is not checked here.
        val newDirName = File(path).name
        validateFileName(newDirName)?.let {
            return Single.error(InvalidFileNameException(it, null, newDirName, null))
        }

        // The join is keyed on the directory path being created, so a second create for the same
        // path gets the first one's result.
        buffer.getOperation(path)?.let {
            if (!it.operation.isDone) {
                Logger.getDefaultLogger().verbose("FsOperations", "Create directory operation for this path already exists " +
                        "  path - '$path'\n" +
                        divider
                )
                return it.result
            }
        }

        val resultSubj = SingleSubject.create<FileItem>()
        val operation = wrap(
                operation = OperationCreate(
                        path = path
                ),
                result = resultSubj
        )
        // The same time value is passed for both of the request's time arguments.
        val request = FolderCreateReq(path, unixTime, unixTime)

        buffer.addOperation(path, operation)

        // CREATE_DIRECTORY lets a 403 surface as AlreadyExistsException. On success only the
        // parent directory is refetched.
        return execute(
                path,
                evsatroService.createFolder(FileManager.instance.token, request),
                resultSubj,
                setOf(parentPath(path)),
                null,
                isOfflineDelete = false,
                operationType = OperationType.CREATE_DIRECTORY,
        )
    }

    //endregion

    //region Link Create

    @Synchronized
    internal fun createLink(fileItem: FileItem): Single<FileItem> {
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start create link operation\n" +
                    "   for file item - $fileItem\n" +
                    divider
        )

        val path = fileItem.path

        // This is the per-path join, so an unfinished operation on this path is returned instead
        // of creating a link.
        buffer.getOperation(path)?.let {
            if (!it.operation.isDone) {
                Logger.getDefaultLogger().verbose("FsOperations", "Create link operation for this path already exists " +
                        "  path - '$path'\n" +
                        divider
                )
                return it.result
            }
        }

        val resultSubj = SingleSubject.create<FileItem>()
        val operation = wrap(
                operation = OperationLink(
                        path = path
                ),
                result = resultSubj
        )
        val request = LinkCreateRequest(path)

        buffer.addOperation(path, operation)

        // With no pair and no offline delete, onSuccess only refetches the parent and completes
        // the subject.
        return execute(
                path,
                evsatroService.createLink(FileManager.instance.token, request),
                resultSubj,
                setOf(parentPath(path)),
                null,
                isOfflineDelete = false,
                operationType = null,
        )
    }

    @Synchronized
    internal fun deleteLink(fileItem: FileItem): Single<FileItem> {
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start delete link operation\n" +
                    "   for file item - $fileItem\n" +
                    divider
        )

        val path = fileItem.path

        buffer.getOperation(path)?.let {
            if (!it.operation.isDone) {
                Logger.getDefaultLogger().verbose("FsOperations", "Delete link operation for this path already exists " +
                        "  path - '$path'\n" +
                        divider
                )
                return it.result
            }
        }

        val resultSubj = SingleSubject.create<FileItem>()
        // Link removal is buffered as OperationDelete, so readers of the buffer see it the same
        // way as a file delete for this path.
        val operation = wrap(
                operation = OperationDelete(
                        path = path
                ),
                result = resultSubj
        )
        val request = LinkDeleteRequest(path)

        buffer.addOperation(path, operation)

        // There is no operation type, so 403 and 409 responses reach the caller as plain
        // HttpException values.
        return execute(
                path,
                evsatroService.deleteLink(FileManager.instance.token, request),
                resultSubj,
                setOf(parentPath(path)),
                null,
                isOfflineDelete = false,
                operationType = null,
        )
    }

    //endregion

    @Synchronized
    internal fun deleteMultiple(
            fileItems: List<FileItem>,
            onlyEmpty: Boolean = false,
            withoutTrash: Boolean = false
    ): Completable {
        Logger.getDefaultLogger().verbose(
            "FsOperations",
            "Start multiple delete operation for file item list(${fileItems.size})" +
                    "   onlyEmpty - $onlyEmpty\n" +
                    "   withoutTrash - $withoutTrash\n" +
                    "   for file items:\n" +
                    fileItems.mapIndexed { index, it -> "   ${index + 1}. $it\n$divider\n" }
                            .joinToString("")
        )

        // Unlike the single-item methods, no buffered entry is checked first, and every path gets
        // a new wrapper.
        val paths = fileItems.map { it.path }
        // One subject is shared by all the wrappers, so each path's stored result is the single
        // outcome of the bulk task.
        val resultSubj = SingleSubject.create<FileItem>()
        val request = FileMultiDeleteRequest(path = paths, onlyEmpty = onlyEmpty, withoutTrash = withoutTrash)

        paths.forEach { path ->
            val operation = wrap(
                    operation = OperationDelete(
                            path = path
                    ),
                    result = resultSubj
            )
            buffer.addOperation(path, operation)
        }

        // This goes through the task path instead of execute, and success drops the offline copies
        // of every path. Parents are deduplicated by toSet, so '/a/x' and '/a/y' refetch '/a'
        // once. ignoreElement discards the FileItem, leaving the caller only completion or error.
        return subscribeOnDirectoryMultiOperationLogic(
                paths,
                evsatroService.deleteMultiple(FileManager.instance.token, request),
                resultSubj,
                paths.map { parentPath(it) }.toSet(),
                true
        ).ignoreElement()
    }

    //region Workers

    @Synchronized
    internal fun getStreamLink(fileItem: FileItem): Single<String> {
        Logger.getDefaultLogger().verbose("FsOperations", "getStreamLink $fileItem")
        // The result is neither buffered nor deduplicated. The extra true argument is passed to
        // getFile unchanged, and the result is the metadata's downloadUrl delivered on the main
        // thread.
        return evsatroService.getFile(
                FileManager.instance.token,
                fileItem.path,
                true,
        ).subscribeOn(Schedulers.io())
                .withRetry()
                .mapHttpErrors()
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.downloadUrl }
    }

    /**
     * The request starts here, not when the caller subscribes. Even if the returned subject is
     * never observed, the operation runs and the buffer, offline and cache state are still
     * updated.
     */
    private fun execute(
            path: String,
            restSingle: Single<Response<ResponseBody>>,
            singleSubj: SingleSubject<FileItem>,
            pathsToRefresh: Set<String>,
            movedReassignUuid: Pair<String, String>?,
            isOfflineDelete: Boolean,
            operationType: OperationType?
    ): Single<FileItem> {
        // withRetry sits on the raw request, so a response that handleResponse turns into an error
        // is not retried by it. mapHttpErrors comes after handleResponse and receives the errors
        // it creates. There is no observeOn, so the callbacks run on whichever thread delivers the
        // result.
        restSingle
                .subscribeOn(Schedulers.io())
                .withRetry()
                .flatMap<FileItem>(handleResponse(operationType, path))
                .mapHttpErrors()
                .subscribe(
                        { onSuccess(path, isOfflineDelete, movedReassignUuid, pathsToRefresh, singleSubj, it) },
                        { onError(path, pathsToRefresh, movedReassignUuid, singleSubj, it) }
                )
        return singleSubj
    }

    /**
     * Returns the flatMap function. A 200 response is parsed as FileMetadata, and a 202 is parsed
     * as a task location whose task is awaited. Any other code becomes an HttpException passed
     * through toOperationError.
     */
    private fun handleResponse(
            operationType: OperationType?,
            path: String
    ): (Response<ResponseBody>) -> Single<FileItem> {
        return {
            // A new Gson is created for each response handled.
            val gson = Gson()
            when (it.code()) {
                HttpURLConnection.HTTP_OK -> {
                    // The item is built from the path reported in the metadata rather than from
                    // the path argument, with null as the first argument to fromRealm.
                    val ret = gson.fromJson<FileMetadata>(it.body()?.string(), object : TypeToken<FileMetadata>() {}.type)
                    Single.just(FileItem.fromRealm(null, ret.path, ret))
                }
                HttpURLConnection.HTTP_ACCEPTED -> {
                    val ret = gson.fromJson<TaskStatusLocation>(
                            it.body()?.string(),
                            object : TypeToken<TaskStatusLocation>() {}.type
                    )
                    // The task id is the location's last segment. If the awaited task fails with
                    // an HttpException, it is mapped with the same type and path as a direct
                    // response.
                    FsTaskAwaitHelper
                            .awaitTask(ret.location.lastSegment())
                            .onErrorResumeNext { t -> Single.error(t.toOperationError(operationType, path)) }
                }
                else -> Single.error(HttpException(it).toOperationError(operationType, path))
            }
        }
    }

    /**
     * Only two cases are remapped: a 409 with MOVE, and a 403 with RENAME or CREATE_DIRECTORY.
     * Both wrap the original as cause and carry the path. Every other error, HTTP or not, is
     * returned unchanged.
     */
    private fun Throwable.toOperationError(operationType: OperationType?, path: String): Throwable {
        return when (this) {
            is HttpException -> when (code()) {
                HttpURLConnection.HTTP_CONFLICT -> {
                    when (operationType) {
                        OperationType.MOVE -> {
                            SameFolderException(
                                    message = "Can't move to the same folder",
                                    cause = this,
                                    filePath = path
                            )
                        }
                        else -> this
                    }
                }
                HttpURLConnection.HTTP_FORBIDDEN -> when (operationType) {
                    OperationType.RENAME, OperationType.CREATE_DIRECTORY -> {
                        AlreadyExistsException(
                                message = "Folder/File with the same name already exists",
                                cause = this,
                                filePath = path
                        )
                    }
                    else -> this
                }
                else -> this
            }
            else -> this
        }
    }

    /**
     * The order is buffer done, then local offline and cache updates, then directory refetches,
     * and last the subject's success. Subscribers are notified only after the buffer and local
     * entries are updated.
     */
    private fun onSuccess(
            path: String,
            isOfflineDelete: Boolean,
            movedReassignUuid: Pair<String, String>?,
            pathsToRefresh: Set<String>,
            singleSubj: SingleSubject<FileItem>,
            result: FileItem
    ) {
        buffer.setDone(path)
        var newItem = result
        // A delete removes local state by the old path. Rename and move, which carry a non-null
        // pair, reassign it to the new item instead, and copy, link and create calls skip both
        // branches.
        if (isOfflineDelete) {
            FileManager.offlineManager.removeByRemotePath(path)
            FileManager.cacheManager.removeCacheItem(path)
        } else if (movedReassignUuid != null) {
            var startInspector = false
            // A true result means an offline copy was reassigned. The item is then reloaded with
            // the offline model found under its new remotePath, falling back to the plain result
            // when none matches, and one sync inspector is started.
            if (FileManager.offlineManager.reassignFile(movedReassignUuid.first, newItem)) {
                startInspector = true
                // use closes the realm after the query, on the thread running onSuccess.
                newItem = FileManager.instance.realm.let {
                    it.use { realm ->
                        realm.where(FileOfflineModel::class.java)
                                .equalTo("remotePath", newItem.path)
                                .findFirst()
                                ?.let { model -> FileItem.withOfflineModel(newItem, model) }
                    }
                } ?: newItem

                Logger.getDefaultLogger().verbose("FsOperations", "Start one inspector to check reassigned offline file $newItem")
                FileManager.offlineManager.syncScheduler.startOneInspector()
            }

            val cm = FileManager.cacheManager
            // Cache reassignment is always attempted for rename and move. The cache entry is
            // merged into newItem only when no offline reassignment happened, so an offline-backed
            // item keeps its offline-model view.
            if (cm.reassignCacheItem(movedReassignUuid.first, newItem) && !startInspector) {
                FileManager.instance.realm.let {
                    it.use { realm ->
                        realm.where(CacheEntry::class.java)
                                .equalTo("path", newItem.path)
                                .findFirst()?.let { n -> newItem = FileItem.withCacheEntry(newItem, n) }
                    }
                }
            }
        }

        // Each directory in the set is refetched: one parent for rename, delete and create, and
        // the parent plus destination for copy and move.
        pathsToRefresh.forEach { FileManager.browser.fetchDirectory(it) }
        singleSubj.onSuccess(newItem)
    }

    /**
     * On failure, no offline or cache entry is removed or moved. The entry is marked done with the
     * error, so the next call for this path starts a new request.
     */
    private fun onError(
            path: String,
            pathsToRefresh: Set<String>,
            movedReassignUuid: Pair<String, String>?,
            singleSubj: SingleSubject<FileItem>,
            t: Throwable
    ) {
        Logger.getDefaultLogger().warn("FsOperations", "Operation failed")
        buffer.setDone(path, t)
        pathsToRefresh.forEach { FileManager.browser.fetchDirectory(it) }
        // For rename and move, the offline copy still sits under the old path. If that path is
        // offline, one inspector is started to check it.
        movedReassignUuid?.let { uuid ->
            if (FileManager.offlineManager.isOffline(uuid.first)) {
                Logger.getDefaultLogger().verbose("FsOperations", "Start one inspector to check offline file ${uuid.first}")
                FileManager.offlineManager.syncScheduler.startOneInspector()
            }
        }
        singleSubj.onError(t)
    }

    /**
     * Waits on the bulk task through TaskStatusMultiOnSubs, which is given the task id taken from
     * the location.
     */
    private fun handleTaskLocation(it: TaskStatusLocation): SingleSource<FileItem> {
        return Single.create(TaskStatusMultiOnSubs(it.location.lastSegment()))
    }

    // Text after the last '/' that comes before any trailing slashes or spaces
    private fun String.lastSegment(): String {
        // For example, '/tasks/abc/ ' trims to '/tasks/abc' and yields 'abc'. A string with no '/'
        // is returned whole after trimming, because lastIndexOf gives -1 and substring starts at
        // 0.
        return trimEnd('/', ' ').let { it.substring(it.lastIndexOf('/') + 1) }
    }

    /**
     * This is the bulk counterpart of execute, and it also subscribes immediately. Every path is
     * marked done together with the same outcome, and each parent is refetched on success and on
     * failure. Offline copies are removed only on success when refreshOffline is set, and no cache
     * items are removed here.
     */
    private fun subscribeOnDirectoryMultiOperationLogic(
        paths: List<String>,
        restSingle: Single<TaskStatusLocation>,
        subject: SingleSubject<FileItem>,
        pathSet: Set<String>,
        refreshOffline: Boolean
    ): Single<FileItem> {
        restSingle
            .subscribeOn(Schedulers.io())
            .withRetry()
            .flatMap { t -> handleTaskLocation(t) }
            .mapHttpErrors()
            .subscribeBy(
                onError = {
                    buffer.setDoneForPathList(paths, it)
                    pathSet.forEach { x -> FileManager.browser.fetchDirectory(x) }
                    subject.onError(it)
                },
                onSuccess = { fileItem ->
                    buffer.setDoneForPathList(paths)
                    if (refreshOffline) {
                        paths.forEach {
                            FileManager.offlineManager.removeByRemotePath(it)
                        }
                    }
                    pathSet.forEach { x -> FileManager.browser.fetchDirectory(x) }
                    subject.onSuccess(fileItem)
                }
            )
        return subject
    }

    //endregion

    companion object {
        /**
         * Pairs an operation with the result Single that repeat callers for the same path receive
         * from the buffer.
         */
        private fun wrap(operation: OperationBase, result: Single<FileItem>): OperationWrapper {
            return OperationWrapper(operation, result)
        }

        /**
         * These three types matter only in toOperationError. A null type leaves HTTP errors
         * unchanged.
         */
        private enum class OperationType {
            CREATE_DIRECTORY, RENAME, MOVE
        }
    }
}
