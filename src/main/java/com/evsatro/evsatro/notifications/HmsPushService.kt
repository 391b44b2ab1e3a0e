/*
 * Takes HMS push tokens and messages and acts on them only while a user is logged in. A new token
 * clears the stored one and calls PushManager.onLocaleChanged with this service. An incoming
 * message is logged and parsed into PushDetails. It then becomes a notification on the main thread
 * unless parsing yields null, its type is 0, or PushFilters rejects it.
 */
package com.evsatro.evsatro.notifications

import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.tool.MiscUtils
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HmsPushService : HmsMessageService() {

    companion object {
        private const val TAG = "HmsPushService"
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        if (!PushManager.isUserLoggedIn()) {
            LogUtils.logError(TAG, "onNewToken> skip. User not logined.")
            return
        }
        // Reset registered token
        PushManager.getInstance().clearStoredToken()
        PushManager.getInstance().onLocaleChanged(this)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        if (message == null) return

        // The message is logged before the login check, so it appears in the debug log even when
        // the user is logged out.
        var logBuilder = StringBuilder()
        logBuilder.append("data= ").append(message.data)
        if (message.notification != null) {
            logBuilder.append(" title= ").append(message.notification?.title)
                .append(" message= ").append(message.notification?.body)
        }
        LogUtils.logDebug(TAG, "Received> $logBuilder")

        if (!PushManager.isUserLoggedIn()) {
            LogUtils.logError(TAG, "Skip. User not logined.")
            return
        }

        message.dataOfMap.let { data ->
            val details = PushDetails.fromMap(data) ?: return
            // Type 0 is dropped without a log entry, the same as a null parse result.
            if (details.type == 0) return

            MiscUtils.runOnMainThread { deliverPush(details) }
        }
    }

    private fun deliverPush(details: PushDetails) {
        // A filtered push is dropped silently and shows no notification.
        if (PushFilters.isFiltered(details)) return
        NotificationsHelper.showPushNotification(details)
    }
}
