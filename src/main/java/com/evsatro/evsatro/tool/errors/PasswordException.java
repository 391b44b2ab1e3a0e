/*
 * Response error with a message and an optional cause, both passed to ResponseErrorException.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class PasswordException extends ResponseErrorException {
    public PasswordException(String s) {
        super(s);
    }

    public PasswordException(String s, Throwable e) {
        super(s, e);
    }
}
