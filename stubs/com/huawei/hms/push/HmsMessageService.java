// Stand-in for Huawei Push Kit's service base (HMS is not served here): a plain Service with only
// the members the app overrides; the push host that would hand it messages can't be had here.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
