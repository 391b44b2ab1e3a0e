/*
 * An IOException subtype without message or cause, recognised only by its type.
 */
package com.evsatro.cloudikecommon.exceptions

import java.io.IOException

class DeviceInRoamingException : IOException() {
    private val detail: String? = null
}
