/*
 * Chooses whether PinActivity creates, changes or checks a passcode.
 */
package com.evsatro.evsatro.ui.more.security

enum class PinMode {
    CREATE,
    CHANGE,
    ENTER,
}
