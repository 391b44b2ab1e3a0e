/*
 * Runs offline-file work on two thread pools: a fixed pool of Inspector tasks and a single-thread
 * pool of OfflineFileUpdater tasks. start() creates any pool that is absent or shut down,
 * subscribes to network state, and fills the inspector pool; each connected event sets failed
 * offline records back to pending and tops the pool up again. stop() drops the subscription, calls
 * shutdownNow on both pools and returns a Completable that completes when both ExecutorCompletable
 * sources have completed. Every instance method is synchronized, and start() throws while an
 * earlier stop is still pending.
 */
package com.evsatro.cloudikefiles.core.offline

import com.evsatro.cloudikefiles.cache.ExecutorCompletable
import com.evsatro.cloudikefiles.cache.NetworkStateReceiver
import com.evsatro.cloudikefiles.core.FileManager
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel
import com.evsatro.cloudikefiles.core.entity.FileOfflineModel.Status
import com.evsatro.logging.Logger
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.CompletableSubject
import io.realm.Realm
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class OfflineWorkManager {
    companion object {
        private const val TAG = "OfflineWorkMgr"

        private val cpuCount = Runtime.getRuntime().availableProcessors()

        @JvmStatic
        val maxInspectors = cpuCount + 1

        /**
         * Disconnect events do nothing. The reset is committed in its own transaction, and the
         * Realm is closed by use, before new inspectors are queued.
         */
        private fun onConnectivityChanged(manager: OfflineWorkManager, state: NetworkStateReceiver.NetworkState) {
            if (state.isConnected) {
                FileManager.instance.realm.use { realm ->
                    realm.executeTransaction { realm: Realm? -> resetFailedItems(realm!!) }
                }
                manager.startInspectors()
            }
        }

        // Puts items whose sync failed back into the pending state so they are retried.
        private fun resetFailedItems(realm: Realm) {
            // Status is stored as the enum name, so the query matches strings. Fatal errors are
            // matched as well, so they are retried too.
            val offlineItems = realm.where(FileOfflineModel::class.java)
                .`in`("status", arrayOf(Status.SYNC_ERROR.name, Status.FATAL_SYNC_ERROR.name))
                .findAll()
            for (model in offlineItems) {
                // Changing managed objects needs a write transaction, which onConnectivityChanged
                // opens around this call.
                model.status = Status.PENDING.name
            }
        }

        private fun onExecutorsStopped(manager: OfflineWorkManager) {
            Logger.getDefaultLogger().debug(TAG, "Inspector and Updater executors stopped")
            // Completes the subject that stop() returned to its callers.
            manager.stopSignal?.onComplete()
        }
    }

    private var updaterExecutor: UpdaterExecutor? = null
    private var inspectorExecutor: InspectorExecutor? = null
    private var managerDisposable: Disposable? = null
    /**
     * Non-null and not yet complete means a stop is in progress: start() then throws and stop()
     * hands back this same subject.
     */
    private var stopSignal: CompletableSubject? = null

    /**
     * Never reset, so inspector ids keep rising across stop and start cycles.
     */
    private val inspectorIdCounter = AtomicInteger()


    // Tops the inspector pool up to maxInspectors, counting queued inspectors that are not cancelled.
    @Synchronized
    private fun startInspectors() {
        Logger.getDefaultLogger().debug(TAG, "Starting Inspectors")
        if (inspectorExecutor != null &&
            !inspectorExecutor!!.isShutdown && !inspectorExecutor!!.isTerminated &&
            !inspectorExecutor!!.isTerminating
        ) {
            // Counts only tasks still waiting in the queue, not ones running on a thread. The cast
            // assumes the pool is only ever given Inspectors.
            val numberOfInspectors = inspectorExecutor!!.queue
                .map { r: Runnable -> r as Inspector }
                .count { i: Inspector -> !i.isCancelled }
            Logger.getDefaultLogger().debug(TAG, "Number of inspectors: $numberOfInspectors")
            if (numberOfInspectors < maxInspectors) {
                // Example: maxInspectors 5 and 2 live queued gives the range 3..5, so three more
                // are queued.
                for (i in numberOfInspectors + 1..maxInspectors) {
                    inspectorExecutor!!.execute(Inspector(inspectorIdCounter.getAndIncrement(), this))
                }
            }
        }
    }

    @Synchronized
    fun startOneInspector() {
        Logger.getDefaultLogger().debug(TAG, "Starting one inspector")
        if (inspectorExecutor != null &&
            !inspectorExecutor!!.isShutdown && !inspectorExecutor!!.isTerminated &&
            !inspectorExecutor!!.isTerminating
        ) {
            val numberOfInspectors = inspectorExecutor!!.queue
                .map { r: Runnable -> r as Inspector }
                .count { r: Inspector -> !r.isCancelled }
            Logger.getDefaultLogger().debug(TAG, "Number of inspectors: $numberOfInspectors")
            // Adds at most one, and only while fewer than maxInspectors live inspectors are
            // waiting.
            if (numberOfInspectors < maxInspectors) {
                inspectorExecutor!!.execute(Inspector(inspectorIdCounter.getAndIncrement(), this))
            }
        }
    }

    @Synchronized
    fun startUpdater() {
        Logger.getDefaultLogger().debug(TAG, "Starting Updater")
        if (updaterExecutor != null &&
            !updaterExecutor!!.isShutdown && !updaterExecutor!!.isTerminated &&
            !updaterExecutor!!.isTerminating
        ) {
            val numberOfUpdaters = updaterExecutor!!.queue
                .map { r: Runnable -> r as OfflineFileUpdater }
                .count { r: OfflineFileUpdater -> !r.isCancelled() }
            Logger.getDefaultLogger().debug(TAG, "Number of updaters: $numberOfUpdaters")
            // Up to two live updaters may wait in the queue; the one running on the single thread
            // is not counted.
            if (numberOfUpdaters < 2) {
                updaterExecutor!!.execute(OfflineFileUpdater())
            }
        }
    }

    @Synchronized
    fun start() {
        Logger.getDefaultLogger().info(TAG, "Manager starting")
        if (stopSignal != null && !stopSignal!!.hasComplete()) {
            throw IllegalStateException("Manager did not stopped yet")
        }
        // A pool that is still running is kept rather than replaced, so queued work survives a
        // repeated start().
        if (inspectorExecutor == null || inspectorExecutor!!.isShutdown ||
            inspectorExecutor!!.isTerminating || inspectorExecutor!!.isTerminated
        ) {
            inspectorExecutor = InspectorExecutor()
        }
        if (updaterExecutor == null || updaterExecutor!!.isShutdown ||
            updaterExecutor!!.isTerminating || updaterExecutor!!.isTerminated
        ) {
            updaterExecutor = UpdaterExecutor()
        }
        // Guards against a second subscription, which would handle each network event twice.
        if (managerDisposable == null || managerDisposable!!.isDisposed) {
            managerDisposable = FileManager.instance.networkStateSubject.subscribe { state ->
                onConnectivityChanged(
                    this,
                    state
                )
            }
        }
        startInspectors()
    }

    @Synchronized
    fun stop(): Completable {
        Logger.getDefaultLogger().info(TAG, "Manager stopping")
        // If a stop is already pending, nothing is shut down again and the pending subject is
        // returned.
        if (stopSignal == null || stopSignal!!.hasComplete()) {
            if (managerDisposable != null) {
                managerDisposable!!.dispose()
            }
            stopSignal = CompletableSubject.create()
            // Both pools are absent or already shut down, so there is nothing to wait for and the
            // signal completes at once.
            if ((inspectorExecutor == null || inspectorExecutor!!.isShutdown) &&
                (updaterExecutor == null || updaterExecutor!!.isShutdown)
            ) {
                Logger.getDefaultLogger()
                    .debug(TAG, "Inspector and Updater executors already stopped")
                stopSignal?.onComplete()
                return stopSignal!!
            }
            val inspectorService = if (inspectorExecutor != null) {
                Completable.create(ExecutorCompletable(inspectorExecutor!!))
            } else {
                Logger.getDefaultLogger().debug(
                    TAG, "Inspector executor already stopped"
                )
                Completable.complete()
            }
            val updaterService = if (updaterExecutor != null) {
                Completable.create(ExecutorCompletable(updaterExecutor!!))
            } else {
                Logger.getDefaultLogger().debug(TAG, "Updater executor already stopped")
                Completable.complete()
            }
            // mergeArray completes only after both sources complete, and only then does
            // onExecutorsStopped complete stopSignal.
            Completable.mergeArray(
                inspectorService,
                updaterService
            ).subscribe { onExecutorsStopped(this) }
            // shutdownNow interrupts running tasks and drops queued ones, so queued inspectors and
            // updaters never run.
            inspectorExecutor?.shutdownNow()
            updaterExecutor?.shutdownNow()
        }
        return stopSignal!!
    }

    /**
     * Unbounded queue, so execute() never rejects while the pool is live; after shutdown it
     * throws, which the start methods avoid by checking the pool state first.
     */
    private class InspectorExecutor : ThreadPoolExecutor(
        maxInspectors, maxInspectors,
        0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()
    ) {
        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            // Runs on the worker thread just before the task, renaming it and handing the thread
            // to the Inspector.
            t.name = "Inspector"
            (r as Inspector).thread = t
        }
    }

    /**
     * One thread, so updaters run one at a time in submission order.
     */
    private class UpdaterExecutor : ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue()
    ) {
        override fun beforeExecute(t: Thread, r: Runnable) {
            super.beforeExecute(t, r)
            t.name = "Updater"
            (r as OfflineFileUpdater).setUpdaterThread(t)
        }
    }
}
