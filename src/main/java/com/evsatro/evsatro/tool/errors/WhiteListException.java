package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class WhiteListException extends ResponseErrorException {
    /**
     * Protected constructor: only this package or subclasses create it; message null.
     */
    protected WhiteListException() {
        super(null);
    }

    /**
     * The server's error answer (a {code, description} body) as the message.
     */
    public WhiteListException(String message) {
        super(message);
    }
}
