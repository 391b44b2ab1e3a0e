/*
 * Decides whether this app, in the Integration role, may upload while a competitor package could
 * be present, and publishes the answer as a list of blocking reasons. The subject starts at
 * COMPETITION_NOT_FINISHED. The init block then replaces it with ANOTHER_APP_INSTALLED if the
 * competitor is installed, or with an empty list if it is not, and registers two receivers. The
 * package-removed receiver clears the reasons when the competitor is uninstalled. The stop-upload
 * receiver blocks uploading and replies with CompetitorStoppedUpload, either at once or after a
 * ten-second background wait.
 */
package com.evsatro.cloudikephotos.core.upload.competition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.util.isPackageInstalled
import com.evsatro.logging.Logger
import io.reactivex.subjects.BehaviorSubject

class IntegrationCompetitionAnalyzer(private val appContext: Context) : CompetitionAnalyzer {
    companion object {
        private const val TAG = "PhIntegrCompAnalyzer"
    }

    /**
     * Starts blocked so that no subscriber sees an allowed state before init has checked for the
     * competitor. The BehaviorSubject replays the latest list to each new subscriber.
     */
    private val reasonSubject = BehaviorSubject.createDefault(
        listOf(UploadStatus.Reason.COMPETITION_NOT_FINISHED))

    override val reasons: BehaviorSubject<List<UploadStatus.Reason>>
        get() = reasonSubject

    private val stopUploadReceiver = StopUploadReceiver()
    private val packageRemovedReceiver = PackageRemovedReceiver()

    init {
        Logger.getDefaultLogger().info(TAG, "Competing as Integration")
        Logger.getDefaultLogger().debug(TAG, "Another app package is ${PhotoManager.competitorPackageName}")
        if (isPackageInstalled(PhotoManager.competitorPackageName, appContext.packageManager)) {
            Logger.getDefaultLogger().info(TAG, "Standalone app is installed, turning off uploading. " +
                    "Competitor pkg: '${PhotoManager.competitorPackageName}'")
            reasonSubject.onNext(listOf(UploadStatus.Reason.ANOTHER_APP_INSTALLED))
        } else {
            Logger.getDefaultLogger().info(TAG, "There is no competitor installed, uploading allowed to run. Setting up broadcast receiver. " +
                    "Competitor pkg: '${PhotoManager.competitorPackageName}'")
            reasonSubject.onNext(listOf())
        }
        // Runs in both branches: an installed competitor may later be uninstalled, and a missing
        // one may later be installed and send StopUpload.
        registerReceivers()
    }

    private fun registerReceivers() {
        val intentFilterRemove = IntentFilter(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry the package name as a package: URI, so without this data scheme
        // the filter would match none of them.
        intentFilterRemove.addDataScheme("package")
        appContext.registerReceiver(packageRemovedReceiver, intentFilterRemove)

        val intentFilterUpload = IntentFilter("com.evsatro.cloudikephotos.Competition.StopUpload")
        appContext.registerReceiver(stopUploadReceiver, intentFilterUpload)
    }

    inner class PackageRemovedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_PACKAGE_REMOVED) {
                Logger.getDefaultLogger().info(TAG, "Action PackageRemoved received for '${intent.dataString}'")
                // dataString has the form package:<name>, so the competitor name is compared in
                // that prefixed form.
                if (intent.dataString == "package:${PhotoManager.competitorPackageName}") {
                    val extras = intent.extras
                    // For a removal that is part of an update, the reasons are left unchanged, so
                    // uploading stays blocked across the reinstall.
                    if (extras != null && extras.getBoolean(Intent.EXTRA_REPLACING, false)) {
                        // Standalone app will send stop action as soon as it's started
                        Logger.getDefaultLogger().info(TAG, "Standalone app was just updated")
                    } else {
                        Logger.getDefaultLogger().info(TAG, "Standalone app was uninstalled. Allowing upload to run.")
                        reasonSubject.onNext(listOf())
                    }
                }
            }
        }
    }

    inner class StopUploadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.evsatro.cloudikephotos.Competition.StopUpload") {
                // Only intents addressed explicitly to this app's own package are acted on. A null
                // or foreign target is logged and dropped.
                val pkg = intent.`package`
                Logger.getDefaultLogger().info(TAG, "Action StopUpload received from Standalone competitor (sent to package '$pkg')")
                val shouldProcess =
                        if (pkg == null) {
                            Logger.getDefaultLogger().error(TAG, "Destination package id is null. Some app sent malformed intent. Ignoring...")
                            false
                        } else if (pkg == context.packageName) {
                            Logger.getDefaultLogger().info(TAG, "Destination package id matches this app '${context.packageName}'. Proceeding...")
                            true
                        } else {
                            Logger.getDefaultLogger().warn(TAG, "Destination package id doesn't match this app '${context.packageName}'. Ignoring...")
                            false
                        }

                if (!shouldProcess) {
                    return
                }
                // Read before onNext overwrites it. An empty or absent previous list means
                // uploading was allowed and may still be running. Example: a previous [] leads to
                // the ten-second wait, while a previous [ANOTHER_APP_INSTALLED] leads to an
                // immediate reply.
                val noReasons = reasonSubject.value.isNullOrEmpty()
                reasonSubject.onNext(listOf(UploadStatus.Reason.ANOTHER_APP_INSTALLED))
                if (noReasons) {
                    // No other reasons, uploading might be in progress
                    Logger.getDefaultLogger().debug(TAG, "Uploading might be in progress, let's start waiting task")
                    // goAsync keeps the broadcast open after onReceive returns, until the task
                    // calls finish, so the reply can be sent after the wait.
                    val pendingResult = goAsync()

                    val task = StopWaitTask(pendingResult)
                    task.execute()
                } else {
                    Logger.getDefaultLogger().debug(TAG, "Uploading is stopped already, send broadcast immediately")
                    sendStopToCompetitor()
                }

            }
        }
    }

    /**
     * Sleeps off the main thread. onPostExecute then sends the reply and finishes the pending
     * broadcast, which stays open until finish is called.
     */
    private inner class StopWaitTask(private val pendingResult: BroadcastReceiver.PendingResult) :
            AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            // Give the running upload time to stop before notifying the competitor
            try {
                Logger.getDefaultLogger().debug(TAG, "Sleeping for 10000 while auto-upload stopping")
                Thread.sleep(10000L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            sendStopToCompetitor()
            pendingResult.finish()
        }
    }

    /**
     * The explicit package restricts delivery to the competitor, whose Standalone analyzer listens
     * for this CompetitorStoppedUpload action.
     */
    private fun sendStopToCompetitor() {
        Logger.getDefaultLogger().debug(TAG, "Sending UploadStopped to the Standalone competitor")
        val intent = Intent()
        intent.action = "com.evsatro.cloudikephotos.Competition.CompetitorStoppedUpload"
        intent.`package` = PhotoManager.competitorPackageName
        appContext.sendBroadcast(intent)
    }

}
