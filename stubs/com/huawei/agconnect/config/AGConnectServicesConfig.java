// Stand-in for Huawei AppGallery Connect's configuration: Huawei Mobile Services is not served.
// No agconnect-services.json is shipped, so every key reads as absent.
package com.huawei.agconnect.config;

import android.content.Context;

public final class AGConnectServicesConfig {
    private AGConnectServicesConfig() {
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    public String getString(String path) {
        return null;
    }
}
