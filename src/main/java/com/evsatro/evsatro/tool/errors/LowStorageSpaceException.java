/*
 * Exception with no public constructor, so only same-package code or subclasses can create it.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.BaseException;

public class LowStorageSpaceException extends BaseException {
    protected LowStorageSpaceException() {
        super(null);
    }
}
