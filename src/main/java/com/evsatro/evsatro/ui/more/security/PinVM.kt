/*
 * Drives a four-character passcode keypad through create, repeat, enter and change flows, and
 * exposes the current step and typed digits as state flows for the UI to observe. Setting pinMode
 * chooses the starting step. enterDigit then gathers characters and, at full length, checks or
 * stores the code and moves to the next step. A mismatch moves to INVALID_CODE and remembers the
 * step to return to, which the next digit, deleteDigit or clearAndRestore goes back to. A new code
 * is stored in PreferencesStore only after the repeat entry matches the first.
 */
package com.evsatro.evsatro.ui.more.security

import androidx.lifecycle.ViewModel
import com.evsatro.evsatro.ui.more.security.PinScreenState.CHANGE_PASSCODE
import com.evsatro.evsatro.ui.more.security.PinScreenState.CODE_CONFIRMED
import com.evsatro.evsatro.ui.more.security.PinScreenState.CREATE_PASSCODE
import com.evsatro.evsatro.ui.more.security.PinScreenState.CREATE_PASSCODE_REPEAT
import com.evsatro.evsatro.ui.more.security.PinScreenState.ENTER_PASSCODE
import com.evsatro.evsatro.ui.more.security.PinScreenState.INVALID_CODE
import com.evsatro.evsatro.work.PreferencesStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class PinVM : ViewModel() {

    companion object {
        /**
         * Every check in enterDigit runs only when the typed pin reaches exactly this length.
         */
        private const val PASSCODE_LENGTH = 4
    }

    private val mutableScreenState = MutableStateFlow(PinScreenState.CREATE_PASSCODE)
    val screenState = mutableScreenState.asStateFlow()

    private val mutablePin = MutableStateFlow("")
    val pin = mutablePin.asStateFlow()

    /**
     * Holds the first entry while a code is being created. It is kept after a failed repeat, so a
     * retry is compared with the same first entry.
     */
    private var savedPasscode: String = ""

    // State to go back to once an invalid code has been dismissed
    private var previousState: PinScreenState = PinScreenState.CREATE_PASSCODE_REPEAT

    /**
     * Assigning a mode also resets the screen to that flow's first step; the pin text is not
     * cleared here. Modes not listed leave the step unchanged.
     */
    var pinMode: PinMode = PinMode.CREATE
        set(value) {
            field = value
            when (value) {
                PinMode.CREATE -> mutableScreenState.value = PinScreenState.CREATE_PASSCODE
                PinMode.CHANGE -> mutableScreenState.value = PinScreenState.CHANGE_PASSCODE
                PinMode.ENTER -> mutableScreenState.value = PinScreenState.ENTER_PASSCODE
                else -> {}
            }
        }

    /**
     * Digits are appended until the pin has four characters, and the fourth one triggers the check
     * for the current step. Example in create mode: typing 1,2,3,4 saves "1234", clears the pin
     * and asks for the repeat; typing 1,2,4,3 then moves to INVALID_CODE with "1243" still shown.
     * Once CODE_CONFIRMED is reached the pin stays full, so later digits are ignored.
     */
    fun enterDigit(digit: Char) {
        if (mutablePin.value.length < PASSCODE_LENGTH) {
            mutablePin.value += digit
            if (mutablePin.value.length == PASSCODE_LENGTH) {
                when (screenState.value) {
                    CREATE_PASSCODE -> {
                        savedPasscode = mutablePin.value
                        mutablePin.value = ""
                        mutableScreenState.value = CREATE_PASSCODE_REPEAT
                    }

                    CREATE_PASSCODE_REPEAT -> {
                        if (mutablePin.value == savedPasscode) {
                            PreferencesStore.securityPinCode = savedPasscode
                            mutableScreenState.value = CODE_CONFIRMED
                        } else {
                            previousState = mutableScreenState.value
                            mutableScreenState.value = INVALID_CODE
                        }
                    }

                    ENTER_PASSCODE -> {
                        if (mutablePin.value == PreferencesStore.securityPinCode) {
                            mutableScreenState.value = CODE_CONFIRMED
                        } else {
                            previousState = mutableScreenState.value
                            mutableScreenState.value = INVALID_CODE
                        }
                    }

                    // A correct current code clears the pin and restarts the create flow, so the
                    // new code is saved only after its own repeat matches.
                    CHANGE_PASSCODE -> {
                        if (mutablePin.value == PreferencesStore.securityPinCode) {
                            mutablePin.value = ""
                            mutableScreenState.value = CREATE_PASSCODE
                        } else {
                            previousState = mutableScreenState.value
                            mutableScreenState.value = INVALID_CODE
                        }
                    }

                    else -> {}
                }
            }
        } else {
            // A full pin in INVALID_CODE means the last check failed. The next digit starts a
            // fresh attempt: continuing the example, pressing 5 gives pin "5" back in
            // CREATE_PASSCODE_REPEAT.
            if (screenState.value == INVALID_CODE) {
                mutablePin.value = digit.toString()
                mutableScreenState.value = previousState
            }
        }
    }

    /**
     * Unlike deleteDigit, this restores previousState whatever the current step is.
     */
    fun clearAndRestore() {
        mutablePin.value = ""
        mutableScreenState.value = previousState
    }

    /**
     * Inside INVALID_CODE, backspace wipes the whole attempt, not one digit, and returns to the
     * step that failed.
     */
    fun deleteDigit() {
        if (mutablePin.value.isNotEmpty()) {
            mutablePin.value = mutablePin.value.dropLast(1)
            if (screenState.value == INVALID_CODE) {
                mutablePin.value = ""
                mutableScreenState.value = previousState
            }
        }
    }
}
