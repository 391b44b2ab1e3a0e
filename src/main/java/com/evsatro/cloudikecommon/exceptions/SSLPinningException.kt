/*
 * An SSLException subtype created with a null message or wrapping another SSLException as its
 * cause.
 */
package com.evsatro.cloudikecommon.exceptions

import javax.net.ssl.SSLException

class SSLPinningException : SSLException {
    constructor() : super(null as String?)

    constructor(cause: SSLException) : super(cause)
}
