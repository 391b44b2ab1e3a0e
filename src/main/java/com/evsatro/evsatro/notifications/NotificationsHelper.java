/*
 * Builds and posts the app's notifications. createChannels sets up the channel ids that the other
 * methods post to. For a push, the type picks a fixed notification id and a channel, and a
 * PendingIntent is attached that opens NavActivity with the push details. Family and album types
 * also record a log-book entry. Two fixed reminders, for auto upload and for backup, post ongoing
 * notifications on the alerts channel. All posting goes through showNotificationDetailed, which
 * fills in the default icon and title.
 */
package com.evsatro.evsatro.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.tool.LogUtils;
import com.evsatro.evsatro.ui.NavActivity;
import com.evsatro.cloudikelogbook.manager.LogBook;
import com.vestel.cloud.R;

import org.json.JSONObject;

public class NotificationsHelper {
    public static void createChannels(Context c) {
        NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
        // The cleaner channel is deleted here, and none of the methods below post to it.
        notificationManager.deleteNotificationChannel("cleaner");
        // Every channel uses default importance. Re-creating an existing channel id keeps the
        // user's settings for it, so repeated calls do not reset them.
        notificationManager.createNotificationChannel(new NotificationChannel(
                "files",
                c.getString(R.string.l_notifications_channelFiles),
                NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel(
                "backup",
                c.getString(R.string.l_notifications_channelBackup),
                NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel(
                "alerts",
                c.getString(R.string.l_notifications_channelAlerts),
                NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel(
                "family",
                c.getString(R.string.l_notifications_channelFamily),
                NotificationManager.IMPORTANCE_DEFAULT));
        notificationManager.createNotificationChannel(new NotificationChannel(
                "family_albums",
                c.getString(R.string.l_notifications_channelFamilyAlbums),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Shorthand for a notification that is not ongoing and has no large icon.
     */
    public static void showNotification(int notificationId, @NonNull String channelId,
                                        @Nullable String title, @Nullable String message,
                                        int icon, PendingIntent intent) {
        showNotificationDetailed(notificationId, channelId, title, message, icon, intent, false, null);
    }

    /**
     * Posts through NotificationManagerCompat under notificationId, so posting again with the same
     * id replaces the notification already shown with it.
     */
    public static void showNotificationDetailed(int notificationId, @NonNull String channelId,
                                                @Nullable String title, @Nullable String message,
                                                int icon, PendingIntent intent,
                                                boolean isOngoing, @Nullable Bitmap largeIcon) {
        // An icon of 0 selects the app's notification icon, and a null title selects the app name;
        // message may stay null.
        if (icon == 0) icon = R.drawable.ic_notification;
        if (title == null) title = KUtilsKt.getString(R.string.app__name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(KUtilsKt.getAppContext(), channelId);
        // Priority 0 is the default level, which only matters on devices where channel importance
        // does not apply.
        builder.setContentTitle((CharSequence) title)
                .setContentText((CharSequence) message)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setPriority(0)
                .setColor(KUtilsKt.getAppContext().getResources().getColor(R.color.main_color_blue));
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        if (isOngoing) {
            builder.setOngoing(isOngoing);
        }
        // Big-text style lets a long message expand instead of being cut to one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        NotificationManagerCompat.from(KUtilsKt.getAppContext()).notify(notificationId, builder.build());
    }


    /**
     * Only types with a notification id are shown. For example, type 4 gets id 126 on the family
     * channel, while type 0 or any unlisted type gets id 0 and returns here.
     */
    public static void showPushNotification(PushDetails data) {
        int notificationId = notificationIdFor(data);
        String channelId = channelIdFor(data);
        if (notificationId == 0) {
            return;
        }

        Intent intent = new Intent(KUtilsKt.getAppContext(), NavActivity.class);
        // CLEAR_TOP reuses an open NavActivity by clearing the activities above it, and the
        // launched task is kept out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("extra_type", data.type);
        // The whole PushDetails is passed as a Parcelable, so only the fields it writes to the
        // parcel reach the activity.
        intent.putExtra("extra_push_details", data);
        intent.putExtra("extra_notification_id", notificationId);
        // Album and family types get a log-book entry and the extra_logbook flag.
        if (data.type == 3
                || data.type == 5
                || data.type == 4
                || data.type == 7
                || data.type == 6) {
            logToLogBook(data);
            intent.putExtra("extra_logbook", true);
        }
        // The notification id doubles as the request code, so each type has its own PendingIntent.
        // When a second push of the same type arrives, FLAG_UPDATE_CURRENT swaps in the newest
        // extras, and FLAG_IMMUTABLE stops the holder from changing them.
        PendingIntent pendingIntent = PendingIntent.getActivity(KUtilsKt.getAppContext(), notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showNotification(notificationId, channelId, data.title, data.body, 0, pendingIntent);
    }

    /**
     * Reads the entity id from the JSON in data.resource. A null resource, bad JSON or a missing
     * id field is caught and only logged, which leaves entityId null.
     */
    private static void logToLogBook(PushDetails data) {
        String entityId = null;
        try {
            JSONObject payload = new JSONObject(data.resource);
            entityId = payload.getString("id");
        } catch (Exception e) {
            LogUtils.logError("NotificationsHelper",
                    "no id found for notification - " + data.action);
        }

        // Without an id, only type 6 continues. The switch has no case for types 3, 5 and 6, so
        // those types add no entry.
        if (entityId == null && data.type != 6) {
            return;
        }

        switch (data.type) {
            // Both entries use the current time and the push body as their text.
            case 7:
                LogBook.getInstance().logMemberJoined(entityId, System.currentTimeMillis(),
                        data.body);
                break;
            case 4:
                LogBook.getInstance().logMemberLeft(entityId, System.currentTimeMillis(),
                        data.body);
                break;
        }
    }

    /**
     * A fixed id per type keeps repeated pushes of one type in a single notification; 0 marks a
     * type that is not shown.
     */
    private static int notificationIdFor(PushDetails data) {
        switch (data.type) {
            case 1:
                return 98;
            case 3:
                return 122;
            case 4:
                return 126;
            case 5:
                return 124;
            case 7:
                return 130;
            case 6:
                return 128;
        }
        return 0;
    }

    /**
     * Album types go to family_albums, member changes to family, and type 1 to alerts. The empty
     * fallback is never posted, because those types already get id 0 and showPushNotification
     * returns first.
     */
    private static String channelIdFor(PushDetails data) {
        switch (data.type) {
            case 1:
                return "alerts";
            case 3:
            case 5:
            case 6:
                return "family_albums";
            case 4:
            case 7:
                return "family";
        }
        return "";
    }


    /**
     * Posts an ongoing reminder with fixed id 141 on the alerts channel. Tapping it opens
     * NavActivity with extra_settings set, and calling this again replaces the same notification.
     */
    public static void showAutoUploadNotification() {

        String title = KUtilsKt.getString(R.string.l_settings_autoUpload);
        String message = KUtilsKt.getString(R.string.l_notification_logbookEnableUploadMediaMessage);

        Intent intent = new Intent(KUtilsKt.getAppContext(), NavActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("extra_settings", true);
        intent.putExtra("extra_notification_id", 141);
        PendingIntent pendingIntent = PendingIntent.getActivity(KUtilsKt.getAppContext(),
                141, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotificationDetailed(
                141,
                "alerts",
                title,
                message,
                0,
                pendingIntent,
                true,
                null);
    }

    /**
     * Follows the auto-upload reminder with id 142 and the extra_contacts flag. The separate id
     * and request code keep the two reminders and their intents apart.
     */
    public static void showBackupNotification() {

        String title = KUtilsKt.getString(R.string.l_common_enableBackup);
        String message = KUtilsKt.getString(R.string.l_notification_logbookEnableBackupMessage);

        Intent intent = new Intent(KUtilsKt.getAppContext(), NavActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("extra_contacts", true);
        intent.putExtra("extra_notification_id", 142);
        PendingIntent pendingIntent = PendingIntent.getActivity(KUtilsKt.getAppContext(),
                142, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotificationDetailed(
                142,
                "alerts",
                title,
                message,
                0,
                pendingIntent,
                true,
                null);
    }

}
