/*
 * Schedules and cancels one-shot wake-up alarms that later broadcast to
 * BackupNotificationReceiver, with code 0 for auto-upload and code 1 for contact backup. Each
 * newly scheduled or cancelled alarm is also recorded in or cleared from LogBook. scheduleAlarms
 * computes a base time of 20:00 local time on the following day. When both alarms are scheduled in
 * one call, the second fires a day after the first.
 */
package com.evsatro.evsatro.notifications.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.cloudikelogbook.manager.LogBook;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class BackupNotificationScheduler {
    /**
     * The flags say which alarms already exist; only the missing ones are logged and set. For
     * example, with both false and a call made at 09:30, auto-upload fires tomorrow at 20:00 and
     * contact backup the day after at 20:00.
     */
    public static void scheduleAlarms(boolean isAutoUploadScheduled, boolean isContactBackupScheduled) {
        Context context = ConnectionManager.getContext();
        long noon = getNextTriggerTime();
        if (!isAutoUploadScheduled) {
            LogBook.getInstance().logAutoUploadEnabled(System.currentTimeMillis());
            setAlarm(context, noon, 0);
            // Shifting by one day keeps the two notifications from appearing on the same evening;
            // when auto-upload is already scheduled, contact backup takes the earlier slot.
            noon = noon + TimeUnit.DAYS.toMillis(1);
        }
        if (!isContactBackupScheduled) {
            LogBook.getInstance().logContactsEnabled(System.currentTimeMillis());
            setAlarm(context, noon, 1);
        }
    }

    /**
     * The request code is passed both as the PendingIntent request code and as the extra. The
     * request code keeps the two alarms as separate PendingIntents, and the extra is what the
     * receiver reads.
     */
    private static PendingIntent createPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, BackupNotificationReceiver.class);
        intent.putExtra("requestCode", requestCode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    private static void setAlarm(Context context, long noon, int requestCode) {
        AlarmManager getAlarmService = (AlarmManager) ConnectionManager.getContext().getSystemService(Context.ALARM_SERVICE);
        if (getAlarmService != null) {
            // RTC_WAKEUP reads the trigger as wall-clock milliseconds and wakes the device when
            // the alarm is due; a later set with the same PendingIntent replaces the earlier
            // alarm.
            getAlarmService.set(AlarmManager.RTC_WAKEUP, noon, createPendingIntent(context, requestCode));
        }
    }

    /**
     * Intent equality for PendingIntent matching ignores extras, so this intent, built without the
     * extra and with the same target and request code, matches the one used in setAlarm. Code 1
     * clears contact events; any other code clears auto-upload events.
     */
    public static void cancelAlarm(int requestCode) {
        Context context = ConnectionManager.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackupNotificationReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if(alarmManager != null) {
            alarmManager.cancel(pi);
        }

        if(requestCode == 1){
            LogBook.getInstance().clearContactsEvents();
        } else{
            LogBook.getInstance().clearAutoUploadEvents();
        }
    }

    /**
     * Sets today's clock to exactly 20:00:00.000 and then adds one day, so the result is always
     * tomorrow at 20:00, even when the call comes before 20:00 today.
     */
    private static long getNextTriggerTime() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }
}
