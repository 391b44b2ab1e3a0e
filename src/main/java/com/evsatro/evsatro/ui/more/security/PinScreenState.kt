/*
 * States from PinVM that PinActivity turns into titles, errors or finishing.
 */
package com.evsatro.evsatro.ui.more.security

enum class PinScreenState {
    CREATE_PASSCODE,
    CREATE_PASSCODE_REPEAT,
    INVALID_CODE,
    ENTER_PASSCODE,
    CHANGE_PASSCODE,
    CODE_CONFIRMED,
}
