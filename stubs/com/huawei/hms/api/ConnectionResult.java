// Stand-in for Huawei Mobile Services' result codes (HMS is not served here): only the ones used.
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
