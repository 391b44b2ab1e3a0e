/*
 * Acts as the standalone side of the competition and always publishes GRANTED during construction.
 * If the competitor package is installed, it first broadcasts the stop-backup action addressed to
 * that package. The integration side's receiver treats that action as a request to deny its own
 * backup. The status moves from UNKNOWN to GRANTED before the constructor returns and is not
 * changed again in this class.
 */
package com.evsatro.cloudikecontacts.core.competition

import android.content.Context
import android.content.Intent
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.support.isPackageInstalled
import com.evsatro.logging.Logger
import io.reactivex.subjects.BehaviorSubject

internal class StandaloneCompetitionAnalyzer(
    private val context: Context
) : CompetitionStatusSource {
    companion object {
        private const val TAG = "CnStandCompAnalyzer"
    }

    private val statusSubject = BehaviorSubject.createDefault(CompetitionStatus.UNKNOWN)

    override val status: BehaviorSubject<CompetitionStatus>
        get() = statusSubject

    init {
        Logger.getDefaultLogger().info(TAG, "Competing as Standalone")
        Logger.getDefaultLogger().debug(TAG, "Another app package is ${ContactManager.competitorPackageName}")
        with(ContactManager.competitorPackageName) {
            when (isPackageInstalled(this, context.packageManager)) {
                true -> {
                    Logger.getDefaultLogger().info(TAG, "Integration app is installed, sending action to it to stop backup. Competitor pkg: '${ContactManager.competitorPackageName}'")
                    // Setting the package addresses the broadcast to the competitor alone, and the
                    // receiving side checks that this target equals its own package name before
                    // acting.
                    context.sendBroadcast(Intent().apply {
                        action = "com.evsatro.cloudikecontacts.Competition.StopBackup"
                        `package` = ContactManager.competitorPackageName
                    })
                    statusSubject.onNext(CompetitionStatus.GRANTED)
                }
                false -> {
                    Logger.getDefaultLogger().info(TAG, "There is no competitor installed, backup allowed to run")
                    statusSubject.onNext(CompetitionStatus.GRANTED)
                }
            }
        }
    }
}
