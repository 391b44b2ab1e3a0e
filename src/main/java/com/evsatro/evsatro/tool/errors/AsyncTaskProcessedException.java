/*
 * Exception carrying only a message, which is passed straight to BaseException.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.BaseException;

public class AsyncTaskProcessedException extends BaseException {
    public AsyncTaskProcessedException(String message) {
        super(message);
    }
}
