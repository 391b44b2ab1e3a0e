/*
 * Receives push-service callbacks and turns them into local notifications. A new token only
 * matters for a logged-in user: the stored registration data is wiped and PushManager re-runs its
 * checks, which fetch and register a fresh token. An incoming message is logged, parsed by
 * PushDetails.fromMap, and dropped when parsing yields null or the action is unknown (type 0).
 * Otherwise it goes to the main thread, where PushFilters may veto it before NotificationsHelper
 * shows it.
 */
package com.evsatro.evsatro.notifications;

import androidx.annotation.NonNull;

import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.tool.MiscUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GmsPushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if (PushManager.isUserLoggedIn() == false) {
            LogUtils.logError("MessagingService", "onNewToken> skip. User not logined.");
            return;
        }

        // Clearing first empties the stored device id, so the onLocaleChanged call that follows
        // fetches and registers a token.
        PushManager.getInstance().clearStoredToken();
        PushManager.getInstance().onLocaleChanged(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage == null) {
            return;
        }

        StringBuilder msgDetails = new StringBuilder();
        msgDetails.append("data= ").append(remoteMessage.getData());
        if (remoteMessage.getNotification() != null) {
            msgDetails.append(" title= ").append(remoteMessage.getNotification().getTitle());
            msgDetails.append(" message= ").append(remoteMessage.getNotification().getBody());
        }
        LogUtils.logDebug("GmsPushService", "Received> " + msgDetails.toString());

        if (PushManager.isUserLoggedIn() == false) {
            LogUtils.logError("GmsPushService", "Skip. User not logined.");
            return;
        }

        PushDetails pushDetails = PushDetails.fromMap(remoteMessage.getData());
        // Type 0 means the execute action matched no known kind, so no notification id or channel
        // exists for it.
        if (pushDetails == null || pushDetails.type == 0)
            return;

        MiscUtils.runOnMainThread(() -> dispatchPush(pushDetails));
    }

    private void dispatchPush(@NonNull PushDetails data) {
        handlePush(data);
    }

    private void handlePush(@NonNull PushDetails data) {

        if (PushFilters.isFiltered(data)) {
            return;
        }
        NotificationsHelper.showPushNotification(data);

    }
}
