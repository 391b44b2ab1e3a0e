/*
 * Receives the broadcasts the backup alarms fire and shows a notification chosen by the
 * "requestCode" extra: 0 shows the auto-upload one, 1 shows the backup one.
 */
package com.evsatro.evsatro.notifications.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsatro.evsatro.notifications.NotificationsHelper;

public class BackupNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra is stored as an int by the scheduler, so the Object returned here unboxes
		// through the cast.
		int requestCode = (int)intent.getExtras().get("requestCode");

		// Codes other than 0 and 1 reach neither branch, and nothing is shown.
		if (requestCode == 0){
			NotificationsHelper.showAutoUploadNotification();
		}else if(requestCode == 1) {
			NotificationsHelper.showBackupNotification();
		}
	}
}
