/*
 * Response error whose protected constructor lets only the package or subclasses create it, with a
 * null message.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class UserNotFoundException extends ResponseErrorException {
    protected UserNotFoundException() {
        super(null);
    }
}
