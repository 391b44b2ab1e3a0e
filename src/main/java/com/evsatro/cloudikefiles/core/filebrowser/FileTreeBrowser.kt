package com.evsatro.cloudikefiles.core.filebrowser

import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.entity.FileEntity
import com.evsatro.cloudikefiles.rest.RestApi
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.realm.ImportFlag
import io.realm.Realm
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

public class FileTreeBrowser {
    public companion object {}

    /**
     * Fetches still running, keyed by dirPath. An entry is added in fetchDirectory and removed
     * when its fetch completes or fails. All access locks on this map.
     */
    private val pendingFetches = mutableMapOf<String, Pair<Completable, Disposable>>()

    /**
     * Built once, on first access. Kotlin's default lazy is synchronized, so callers on different
     * threads share one instance.
     */
    private val evsatroServiceLazy: Lazy<RestApi> = lazy { createEvsatroService() }

    public val restApi: RestApi get() = evsatroServiceLazy.value

    public val changes: Subject<Unit> = PublishSubject.create()

    public fun ensureRootExists(): Unit {
        FileManager.instance.realm.use { realm ->
            realm.executeTransaction { realm -> insertRootIfAbsent(realm) }
        }
    }

    /**
     * Creates the root only when the lookup for path "/" with an empty parentPath returns null, so
     * repeated calls never add a second root.
     */
    private fun insertRootIfAbsent(realm: Realm) {
        val rootFile: FileEntity? = realm
            .where(FileEntity::class.java)
            .equalTo("path", "/").equalTo("parentPath", "")
            .findFirst()
        if (rootFile == null) {
            val newRootFile = FileEntity()
            newRootFile.path = "/"
            newRootFile.parentPath = ""
            newRootFile.kind = "root"
            newRootFile.name = "Root"
            newRootFile.isRoot = true
            realm.copyToRealm(newRootFile, *arrayOf<ImportFlag>())
        }
    }

    /**
     * Lists file items of a given directory.
     *
     * @param dirPath path of directory to read children for
     * @param sort sort order see [Sort]
     */
    public fun listDirectory(
        dirPath: String, sort: Sort,
    ): Observable<List<FileItem>> {
        return Observable.create(DirectoryContentOnSubscribe(dirPath)).map { sortItems(sort, it) }
    }

    private fun sortItems(sort: Sort, list: List<FileItem>): List<FileItem> {
        // sortedWith returns a new, stably sorted list. NO_SORTING keeps the incoming order, and
        // items that compare equal keep their relative order.
        var sortComparator: Comparator<FileItem> = sort.comparator
        return list.sortedWith(sortComparator)
    }

    /**
     * Fetches directory content of a given `dirPath`.
     * Nothing gets emitted back to observer. Calls for a path that is still
     * being fetched share the same [Completable].
     */
    public fun fetchDirectory(dirPath: String): Completable {
        // The lookup and the insert share one lock, so two callers for the same path cannot both
        // start a fetch.
        synchronized(pendingFetches) {
            var pending: Pair<Completable, Disposable>? = pendingFetches.get(dirPath)
            if (pending == null) {
                val finishSubject = CompletableSubject.create()
                // It is subscribed here, so the fetch starts at once, whether or not anyone
                // subscribes to the returned Completable.
                val subscription = Completable.create(DirectorySyncOnSubscribe(dirPath))
                    .subscribeOn(Schedulers.io()).subscribe(
                        { onFetchComplete(finishSubject, this, dirPath) },
                        { error -> onFetchError(finishSubject, this, dirPath, error) },
                    )
                pending = finishSubject to subscription
                pendingFetches.put(dirPath, pending)
            }
            // Callers get the subject, not the fetch. A CompletableSubject replays its terminal
            // event, so late subscribers still see the completion or the error.
            return pending.first
        }
    }

    private fun onFetchComplete(
        finishSubject: CompletableSubject, me: FileTreeBrowser, dirPath: String,
    ) {
        // The subject is signalled before the entry is removed. A call for the same path in that
        // gap gets this finished subject and starts no new fetch.
        finishSubject.onComplete()
        synchronized(me.pendingFetches) { me.pendingFetches.remove(dirPath) }
    }

    private fun onFetchError(
        finishSubject: CompletableSubject, me: FileTreeBrowser,
        dirPath: String, error: Throwable,
    ) {
        finishSubject.onError(error)
        synchronized(me.pendingFetches) { me.pendingFetches.remove(dirPath) }
    }

    private fun createEvsatroService(): RestApi {
        // Level.BASIC sends only request lines and response codes to logHttpMessage.
        var interceptor: HttpLoggingInterceptor? = HttpLoggingInterceptor(
            HttpLoggingInterceptor.Logger { message -> logHttpMessage(message) }
        ).setLevel(HttpLoggingInterceptor.Level.BASIC)
        val okHttpClient: OkHttpClient? = FileManager.instance.createOkHttpClientBuilder()
            .addInterceptor(interceptor!!)
            .build()
        val retrofit = FileManager.instance.createRetrofitBuilder()
            .client(okHttpClient!!)
            .build()
        return retrofit.create(RestApi::class.java)
    }

    private fun logHttpMessage(message: String?) {
        Logger.getDefaultLogger().info("FsBrwsr", message)
    }

    public enum class Sort(public val comparator: Comparator<FileItem>) {
        /** Do not sort list items */
        NO_SORTING(SortComparators.getUnsortedComparator()),

        /** Sort list by name in increasing order. Directories go first */
        NAME_ASC_DIR_FIRST(SortComparators.getNameComparator()),

        /** Sort list by iconType in increasing order. Directories go first */
        TYPE_ASC_DIR_FIRST(SortComparators.getTypeComparator()),

        /** Sort list by modifiedAt in decreasing order. Directories go first */
        MODIFIED_DESC_DIR_FIRST(SortComparators.getModifiedDescComparator()),

        /** Sort list by size in decreasing order. Directories go first */
        SIZE_DESC_DIR_FIRST(SortComparators.getSizeDescComparator()),

        /**
         * Sort list by createdAt in decreasing order. Directories go first.
         */
        CREATED_DESC_DIR_FIRST(SortComparators.getCreatedDescComparator()),

        /**
         * Sort list by createdAt in increasing order. Directories go first.
         */
        CREATED_ASC_DIR_FIRST(SortComparators.getCreatedAscComparator())
    }
}
