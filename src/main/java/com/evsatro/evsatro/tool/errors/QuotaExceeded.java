package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class QuotaExceeded extends ResponseErrorException {
    /**
     * Protected constructor: only this package or subclasses create it; message null.
     */
    protected QuotaExceeded() {
        super(null);
    }

    /**
     * The server's error answer (a {code, description} body) as the message.
     */
    public QuotaExceeded(String message) {
        super(message);
    }
}
