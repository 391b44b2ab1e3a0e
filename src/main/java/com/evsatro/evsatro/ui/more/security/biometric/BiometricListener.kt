/*
 * Callback pair through which BiometricUtil passes a prompt's success or error back to its caller.
 */
package com.evsatro.evsatro.ui.more.security.biometric

import androidx.biometric.BiometricPrompt

interface BiometricListener {
    fun onAuthSucceeded(result: BiometricPrompt.AuthenticationResult)
    fun onAuthError(errorCode: Int, errString: String)
}
