/*
 * Publicly constructible exception that always hands its base class the same fixed message text.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.BaseException;

public class SmsSendException extends BaseException {
    private int errorCode = -1;

    public SmsSendException() {
        super("SMS Sending error ");
    }
}
