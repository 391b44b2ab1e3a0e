/*
 * Decides whether this app may run backup while a competitor package may be present, and publishes
 * the result through a BehaviorSubject that starts at UNKNOWN. During construction it sets DENIED
 * if the competitor is installed and GRANTED otherwise, then registers two broadcast receivers on
 * the given context. The competitor's uninstall moves the status to GRANTED. A stop-backup
 * broadcast addressed to this package moves it to DENIED while the competitor is installed.
 */
package com.evsatro.cloudikecontacts.core.competition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.support.isPackageInstalled
import com.evsatro.logging.Logger
import io.reactivex.subjects.BehaviorSubject

internal class IntegrationCompetitionAnalyzer(
    private val context: Context
) : CompetitionStatusSource {

    companion object {
        private const val TAG = "CnIntegrCompAnalyzer"
    }

    /**
     * The UNKNOWN default is always replaced before the constructor returns, because init pushes
     * DENIED or GRANTED.
     */
    private val statusSubject = BehaviorSubject.createDefault(CompetitionStatus.UNKNOWN)

    override val status: BehaviorSubject<CompetitionStatus>
        get() = statusSubject

    /**
     * Declared above init because Kotlin runs initializers in textual order, and init registers
     * both receivers.
     */
    private val stopBackupReceiver = StopBackupReceiver()

    private val packageRemovedReceiver = PackageRemovedReceiver()

    init {
        Logger.getDefaultLogger().info(TAG, "Competing as Integration")
        Logger.getDefaultLogger().debug(TAG, "Another app package is ${ContactManager.competitorPackageName}")
        with(ContactManager.competitorPackageName) {
            when (isPackageInstalled(this, context.packageManager)) {
                true -> {
                    Logger.getDefaultLogger().info(TAG, "Standalone app is installed, turning off backup. Competitor pkg: '${ContactManager.competitorPackageName}'")
                    statusSubject.onNext(CompetitionStatus.DENIED)
                }
                false -> {
                    Logger.getDefaultLogger().info(TAG, "There is no competitor installed, backup allowed to run. Setting up broadcast receiver. Competitor pkg: '${ContactManager.competitorPackageName}'")
                    statusSubject.onNext(CompetitionStatus.GRANTED)
                }
            }
        }
        // Package broadcasts carry a package: URI, and a filter without that data scheme would not
        // match them.
        IntentFilter(Intent.ACTION_PACKAGE_REMOVED).apply {
            addDataScheme("package")
        }.also { intentFilter ->
            context.registerReceiver(packageRemovedReceiver, intentFilter)
        }
        context.registerReceiver(stopBackupReceiver, IntentFilter("com.evsatro.cloudikecontacts.Competition.StopBackup"))
    }

    inner class PackageRemovedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_PACKAGE_REMOVED) {
                Logger.getDefaultLogger().info(TAG, "Action PackageRemoved received for '${intent.dataString}'")
                // dataString has the form "package:<name>". For example, "package:com.example.app"
                // matches only if the competitor is com.example.app.
                if (intent.dataString == "package:" + ContactManager.competitorPackageName) {
                    // EXTRA_REPLACING is true when the removal is part of an update, so the status
                    // is left unchanged then. Missing extras count as a real uninstall.
                    val isReplacing: Boolean = intent.extras?.getBoolean(Intent.EXTRA_REPLACING, false) ?: false
                    when (isReplacing) {
                        true -> {
                            Logger.getDefaultLogger().info(TAG, "Standalone app was just updated")
                        }
                        false -> {
                            Logger.getDefaultLogger().info(TAG, "Standalone app was uninstalled. Allowing backup to run.")
                            statusSubject.onNext(CompetitionStatus.GRANTED)
                        }
                    }
                }
            }
        }
    }

    inner class StopBackupReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.evsatro.cloudikecontacts.Competition.StopBackup") {
                val destinationPackageId: String? = intent.`package`
                Logger.getDefaultLogger().info(TAG, "Action StopBackup received from Standalone competitor (sent to package '$destinationPackageId')")
                val competitorInstalled = with(ContactManager.competitorPackageName) {
                    isPackageInstalled(this, context.packageManager)
                }
                // Branches are tried in order, and only the third yields true. For example, a
                // target equal to this app's package is still ignored if the competitor is not
                // installed, because the second branch matches first.
                val proceedWithAction = when {
                    destinationPackageId == null -> {
                        Logger.getDefaultLogger().error(TAG, "Destination package id is null. Some app sent malformed intent. Ignoring...")
                        false
                    }
                    !competitorInstalled -> {
                        Logger.getDefaultLogger().warn(TAG, "Competitor pkg '${ContactManager.competitorPackageName}' is not installed. Ignoring...")
                        false
                    }
                    destinationPackageId == context.packageName -> {
                        Logger.getDefaultLogger().info(TAG, "Destination package id matches this app '${context.packageName}'. Proceeding...")
                        true
                    }
                    else -> {
                        Logger.getDefaultLogger().warn(TAG, "Destination package id doesn't match this app '${context.packageName}'. Ignoring...")
                        false
                    }
                }
                // This receiver only ever pushes DENIED; GRANTED comes back only through the
                // uninstall path.
                if (proceedWithAction) {
                    statusSubject.onNext(CompetitionStatus.DENIED)
                }
            }
        }
    }
}
