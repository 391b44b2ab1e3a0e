/*
 * Exception built with a null argument, limited to same-package and subclass callers.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.BaseException;

public class UnknownStandConfigException extends BaseException {
    protected UnknownStandConfigException() {
        super(null);
    }
}
