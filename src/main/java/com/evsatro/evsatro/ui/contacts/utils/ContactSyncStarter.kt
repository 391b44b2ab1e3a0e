/*
 * Starts contact sync only when a server URL, an auth token and a positive user id are all
 * present. It then configures ContactManager with these, the user agent and the device id. Next,
 * on an IO thread, it reloads blacklist accounts and disables those listed as prohibited
 * messengers. Failures are only printed, so callers never see them.
 */
package com.evsatro.evsatro.ui.contacts.utils

import com.BackendConfig
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikecontacts.core.ContactManager
import com.vestel.cloud.R
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object ContactSyncStarter {
    /**
     * Keeps the subscription from the latest start that passed the checks; each such start
     * replaces it.
     */
    private var syncDisposable: Disposable? = null

    @JvmStatic
    fun startSync() {
        val authPath = BackendConfig.getServerUrl()
        val authToken = PreferencesStore.getAuthToken()
        val userId = PreferencesStore.getProfileUserId()

        // A blank URL or token, a null id, or an id such as 0 skips the whole start without any
        // signal.
        if (!authPath.isNullOrBlank() && !authToken.isNullOrBlank() && userId != null && userId > 0) {
            val appName = MiscUtils.getUserAgent()
            val deviceId = MiscUtils.getDeviceId(true)

            ContactManager.prepare(
                authPath,
                authToken,
                userId.toString(),
                appName,
                deviceId
            )

            // Reload accounts, then disable the accounts of prohibited messenger apps (built once the
            // reload is done, so it works on the reloaded accounts)
            syncDisposable = ContactManager.blackList
                .reloadAccounts()
                .andThen(Completable.defer {
                    ContactManager.blackList.setAccountsEnabled(
                        false,
                        appContext.resources.getStringArray(R.array.prohibited_messengers_package_list).asList()
                    )
                })
                .subscribeOn(Schedulers.io())
                .subscribe({}, { it.printStackTrace() })
        }
    }
}
