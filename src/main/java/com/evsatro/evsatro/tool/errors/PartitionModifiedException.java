/*
 * Exception created only from its own package or subclasses, passing null upward.
 */
package com.evsatro.evsatro.tool.errors;

import com.evsatro.evsatro.tool.BaseException;

public class PartitionModifiedException extends BaseException {
    protected PartitionModifiedException() {
        super(null);
    }
}
