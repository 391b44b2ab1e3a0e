/*
 * Response error subtype that only same-package code or subclasses can create.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.ResponseErrorException;

public class FileVersionConflict extends ResponseErrorException {
    protected FileVersionConflict() {
        super(null);
    }
}
