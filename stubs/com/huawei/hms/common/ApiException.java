// Stand-in for Huawei Mobile Services' API error: HMS is not served.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
