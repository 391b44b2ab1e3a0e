// Stand-in for Huawei's push token client (HMS is not served here): only the member the app
// calls. The token is made on this device once and kept in its own preferences file.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (appId == null) throw new ApiException("no app id");
        SharedPreferences prefs = context.getSharedPreferences("hms_standin", Context.MODE_PRIVATE);
        String token = prefs.getString(scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(scope, token).apply();
        }
        return token;
    }
}
