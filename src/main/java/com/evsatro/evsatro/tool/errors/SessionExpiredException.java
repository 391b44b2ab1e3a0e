/*
 * Response error whose only constructor passes an empty message, so it carries no text.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class SessionExpiredException extends ResponseErrorException {
    public SessionExpiredException() {
        super("");
    }
}
