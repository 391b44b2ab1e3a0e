// Stand-in for Huawei's API error (HMS is not served here).
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
