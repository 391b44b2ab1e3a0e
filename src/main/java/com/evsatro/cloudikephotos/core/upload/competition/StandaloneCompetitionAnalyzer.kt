/*
 * Standalone-role counterpart: it keeps uploading blocked until the competitor confirms it has
 * stopped. Starting from COMPETITION_NOT_FINISHED, init either clears the reasons when no
 * competitor package is installed, or registers a receiver for CompetitorStoppedUpload and then
 * sends StopUpload to the competitor. When a confirmation addressed to this package arrives, the
 * receiver publishes an empty list, which allows uploading.
 */
package com.evsatro.cloudikephotos.core.upload.competition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.UploadStatus
import com.evsatro.cloudikephotos.util.isPackageInstalled
import com.evsatro.logging.Logger
import io.reactivex.subjects.BehaviorSubject

class StandaloneCompetitionAnalyzer(context: Context) : CompetitionAnalyzer {
    companion object {
        private const val TAG = "PhStandCompAnalyzer"
    }

    /**
     * Holds COMPETITION_NOT_FINISHED for as long as the competitor's reply is outstanding, so
     * uploading stays blocked if no reply ever arrives.
     */
    val reasonSubject = BehaviorSubject.createDefault(
            listOf(UploadStatus.Reason.COMPETITION_NOT_FINISHED))

    override val reasons: BehaviorSubject<List<UploadStatus.Reason>>
        get() = reasonSubject

    private val competitorStoppedReceiver = CompetitorStoppedReceiver()

    init {
        Logger.getDefaultLogger().info(TAG, "Competing as Standalone")
        Logger.getDefaultLogger().debug(TAG, "Another app package is ${PhotoManager.competitorPackageName}")
        if (isPackageInstalled(PhotoManager.competitorPackageName, context.packageManager)) {
            Logger.getDefaultLogger().info(TAG, "Integration app is installed, sending action to it to stop uploading. " +
                    "Competitor pkg: '${PhotoManager.competitorPackageName}'")
            val intentFilter = IntentFilter("com.evsatro.cloudikephotos.Competition.CompetitorStoppedUpload")
            // Registered before StopUpload is sent so that an early reply cannot be missed.
            context.registerReceiver(competitorStoppedReceiver, intentFilter)

            val intent = Intent()
            intent.action = "com.evsatro.cloudikephotos.Competition.StopUpload"
            // Setting the competitor as target lets the Integration side's StopUploadReceiver pass
            // its check, which accepts only intents whose package equals its own.
            intent.`package` = PhotoManager.competitorPackageName
            context.sendBroadcast(intent)
        } else {
            Logger.getDefaultLogger().info(TAG, "There is no competitor installed, uploading allowed to run")
            reasonSubject.onNext(listOf())
        }
    }

    inner class CompetitorStoppedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.evsatro.cloudikephotos.Competition.CompetitorStoppedUpload") {
                // Same destination check as on the Integration side: only a target package equal
                // to this app's package is accepted.
                val pkg = intent.`package`
                Logger.getDefaultLogger().info(TAG, "Action CompetitorStoppedUpload received from Integration competitor (sent to package '$pkg')")
                var shouldProcess = false
                if (pkg == null) {
                    Logger.getDefaultLogger().error(TAG, "Destination package id is null. Some app sent malformed intent. Ignoring...")
                } else if (pkg == context.packageName) {
                    Logger.getDefaultLogger().info(TAG, "Destination package id matches this app '${context.packageName}'. Proceeding...")
                    shouldProcess = true
                } else {
                    Logger.getDefaultLogger().warn(TAG, "Destination package id doesn't match this app '${context.packageName}'. Ignoring...")
                }

                // This receiver only ever unblocks. A repeated confirmation just publishes the
                // empty list again.
                if (shouldProcess)
                    reasonSubject.onNext(listOf())
            }
        }
    }
}
