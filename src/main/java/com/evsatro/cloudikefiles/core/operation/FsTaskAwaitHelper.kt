/*
 * Waits for a server-side file task to finish and turns its result into a FileItem. awaitTask
 * polls getTaskStatus and skips the statuses that isInProgress accepts. It hands the first DONE or
 * ERROR status to fetchResult and maps the fetched metadata with toFileItem. Nothing runs until
 * the returned Single is subscribed.
 */
package com.evsatro.cloudikefiles.core.operation

import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.TaskStatus
import com.evsatro.cloudikefiles.rest.mapHttpErrors
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object FsTaskAwaitHelper {

    /**
     * flatMapSingle with maxConcurrency 1 requests a new tick only when the current request ends,
     * so onBackpressureDrop discards the ticks that arrive meanwhile. take(1) cancels the interval
     * after the first result. A task that never leaves an in-progress state keeps polling until
     * the Single is disposed.
     */
    fun awaitTask(taskId: String): Single<FileItem> {
        // Poll the task status every second until it is no longer in progress, then fetch the result
        return Flowable.interval(1, TimeUnit.SECONDS)
            .doOnEach { logInterval(it) }
            .onBackpressureDrop()
            .flatMapSingle(
                { getTaskStatus(taskId, it) }, false, 1
            ).skipWhile { isInProgress(it) }
            .flatMapSingle { status -> fetchResult(taskId, status) }
            .take(1)
            .map { meta ->toFileItem(meta) }
            .singleOrError()
    }

    private fun logInterval(notification: Notification<Long>) {
        Logger.getDefaultLogger().debug("FsTaskAwaitHelper", "interval: ${notification.value}")
    }


    private fun getTaskStatus(taskId: String, it: Long): Single<TaskStatus> {
        return FileManager.operations.evsatroService.getTaskStatus(
            FileManager.instance.token,
            taskId
        )
            .subscribeOn(Schedulers.io())
            .withRetry()
            .mapHttpErrors()
    }

    /**
     * Any state besides DONE and ERROR, including an unknown one, counts as in progress.
     */
    private fun isInProgress(status: TaskStatus): Boolean {
        return !listOf(
            TaskStatus.State.DONE.getValue(),
            TaskStatus.State.ERROR.getValue()
        ).contains(status.state)
    }

    private fun fetchResult(
        taskId: String,
        status: TaskStatus
    ): Single<FileMetadata> {
        // Only DONE or ERROR statuses get here because of skipWhile, so any status that is not
        // ERROR is treated as DONE.
        if (status.state == TaskStatus.State.ERROR.getValue()) {
            return Single.error(IllegalStateException("Task $taskId finished with an error"))
        }
        Logger.getDefaultLogger().info("FsTaskAwaitHelper", "Operation completed; getting result")
        return FileManager.operations.evsatroService.getTaskResult(
            FileManager.instance.token,
            taskId
        )
            .withRetry()
            .mapHttpErrors()
    }

    private fun toFileItem(meta: FileMetadata): FileItem {
        Logger.getDefaultLogger().info("FsTaskAwaitHelper", "onNext $meta")
        return FileItem.fromRealm(null, meta.path, meta)
    }
}
