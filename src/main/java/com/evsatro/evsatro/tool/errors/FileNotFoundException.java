package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class FileNotFoundException extends ResponseErrorException {
    /**
     * Protected constructor: only this package or subclasses create it; message null.
     */
    protected FileNotFoundException() {
        super(null);
    }

    /**
     * The server's error answer (a {code, description} body) as the message.
     */
    public FileNotFoundException(String message) {
        super(message);
    }
}
