/*
 * Exposes a multi-delete task as a Single: subscribe builds a status-polling chain and connects it
 * to the SingleEmitter. The chain fetches the multi-delete result when the task reports DONE and
 * fails with ApiException when it reports ERROR. The emitter's cancellable disposes the chain, so
 * disposing the Single stops polling.
 */
package com.evsatro.cloudikefiles.core.operation

import android.util.Log
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.exception.ApiException
import com.evsatro.cloudikefiles.rest.dto.MultiDeleteResult
import com.evsatro.cloudikefiles.rest.dto.TaskStatus
import com.evsatro.cloudikefiles.rest.mapHttpErrors
import com.evsatro.cloudikefiles.rest.withRetry
import com.evsatro.logging.Logger
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Polls a multi-delete task once a second, with one status request in flight at a time. It
 * succeeds with FileItem.createEmpty() once the result arrives, so callers get no result content.
 */
class TaskStatusMultiOnSubs(
    private val taskId: String,
) : SingleOnSubscribe<FileItem> {

    companion object {
        private const val TAG = "TaskStatusMultiOnSubs"
    }

    override fun subscribe(emitter: SingleEmitter<FileItem>) {
        // Poll the task status every second until it is no longer in progress
        val statusFlowable = Flowable.interval(1, TimeUnit.SECONDS)
            .doOnEach { logInterval(it) }
            .onBackpressureDrop()
            .flatMapSingle(
                { getTaskStatus(it) }, false, 1
            ).skipWhile { isInProgress(it) }
            .flatMapSingle { status -> fetchResult(status) }
            .take(1)
        // onComplete needs no action because take(1) completes right after the one onNext, which
        // has already settled the emitter. Errors from the status or result requests go to
        // onError.
        val disposable = statusFlowable.subscribeBy(
            onError = {
                Logger.getDefaultLogger()
                    .error(TAG, "onError", it)
                emitter.onError(it)
            },
            onComplete = {},
            onNext = {
                Logger.getDefaultLogger()
                    .info(TAG, "onNext $it")
                emitter.onSuccess(FileItem.createEmpty())
            }
        )
        // Disposing cancels the interval and any status or result request still in flight.
        emitter.setCancellable { disposable.dispose() }
    }

    private fun logInterval(notification: Notification<Long>) {
        Log.d(TAG, "interval: ${notification.value}")
    }


    /**
     * Each status request subscribes on the io scheduler, so its network call runs off the
     * interval's default computation thread.
     */
    private fun getTaskStatus(it: Long): Single<TaskStatus> {
        return FileManager.operations.evsatroService.getTaskStatus(
            FileManager.instance.token,
            taskId
        ).subscribeOn(Schedulers.io())
            .withRetry()
            .mapHttpErrors()
    }

    /**
     * Any state besides DONE and ERROR, including an unknown one, keeps polling.
     */
    private fun isInProgress(status: TaskStatus): Boolean {
        return !listOf(
            TaskStatus.State.DONE.getValue(),
            TaskStatus.State.ERROR.getValue()
        ).contains(status.state)
    }

    private fun fetchResult(
        taskStatus: TaskStatus
    ): Single<MultiDeleteResult> {
        // Only DONE or ERROR statuses get here through skipWhile. On ERROR, the task's resultUrl
        // goes into the exception message.
        return if (taskStatus.state == TaskStatus.State.DONE.getValue()) {
            Logger.getDefaultLogger()
                .info(TAG, "Operation completed; getting result")
            FileManager.operations.evsatroService.getMultiDeleteTaskResult(
                FileManager.instance.token,
                taskId
            )
                .withRetry()
                .mapHttpErrors()
        } else {
            Single.error(ApiException("Operation error: ${taskStatus.resultUrl}"))
        }
    }
}
