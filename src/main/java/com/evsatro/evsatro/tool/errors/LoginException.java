/*
 * Response error built only from a message passed to ResponseErrorException.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class LoginException extends ResponseErrorException {


    public LoginException(String message) {
        super(message);
    }
}
