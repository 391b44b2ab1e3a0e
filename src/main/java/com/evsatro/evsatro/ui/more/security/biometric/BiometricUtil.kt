/*
 * Wraps the androidx biometric library: isAvailable checks whether strong or weak biometrics can
 * be used now, and authenticate shows a prompt whose outcome reaches a BiometricListener. Both
 * accept the same STRONG or WEAK authenticator set, so availability and prompting agree on what
 * counts as usable. The private AuthCallback adapts the library callback to the listener. Only
 * success and error reach the listener; a single unrecognised attempt is logged here and the
 * prompt stays open.
 */
package com.evsatro.evsatro.ui.more.security.biometric

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.logWarning
import com.vestel.cloud.R

object BiometricUtil {

    /**
     * Calls super first, then forwards to the listener. errString is turned into a String so
     * listeners do not handle CharSequence.
     */
    private class AuthCallback(private val listener: BiometricListener) :
        BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            listener.onAuthError(errorCode, errString.toString())
        }

        /**
         * Fired for a biometric that was read but not matched. The prompt keeps waiting, so
         * nothing is forwarded.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            logWarning(TAG, "Authentication failed for an unknown reason")
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            listener.onAuthSucceeded(result)
        }
    }

    private const val TAG = "BiometricUtil"

    /**
     * True only for BIOMETRIC_SUCCESS. A missing sensor, no enrolment, an unavailable sensor or an
     * unknown status all give false.
     */
    fun isAvailable(context: Activity): Boolean {
        return checkBiometricStatus(context) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * The defaults come before the required parameters, so callers that keep them must pass
     * activity and listener by name. The prompt is returned so the caller can keep a handle to it
     * after showing it.
     */
    fun authenticate(
        title: String = getString(R.string.l_security_biometricAuthenticationTitle),
        negativeBtn: String = getString(R.string.a_common_cancel),
        activity: AppCompatActivity,
        listener: BiometricListener
    ): BiometricPrompt {
        val promptInfo = buildPromptInfo(title, negativeBtn)
        val prompt = createPrompt(activity, listener)
        prompt.authenticate(promptInfo)
        return prompt
    }

    /**
     * Every known status is logged and returned unchanged; only the log level differs. Unlisted
     * codes pass through without a log.
     */
    private fun checkBiometricStatus(activity: Activity): Int {
        val biometricManager = BiometricManager.from(activity)
        return when (val status =
            biometricManager.canAuthenticate(BIOMETRIC_STRONG or BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                logError(TAG, "No biometric features available on this device.")
                status
            }

            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                logError(TAG, "Biometric Error. Security update required.")
                status
            }

            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {
                logError(TAG, "Biometric Error. Unsupported.")
                status
            }

            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> {
                logError(TAG, "Biometric status unknown.")
                status
            }

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                logError(TAG, "Biometric features are currently unavailable.")
                status
            }

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                logError(TAG, "Biometric not enrolled")
                status
            }

            BiometricManager.BIOMETRIC_SUCCESS -> {
                logInfo(TAG, "App can authenticate using biometrics.")
                status
            }

            else -> status
        }
    }

    /**
     * The negative button text is required here because device credentials are not among the
     * allowed authenticators; without it the builder throws.
     */
    private fun buildPromptInfo(title: String, negativeBtn: String): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setAllowedAuthenticators(BIOMETRIC_STRONG or BIOMETRIC_WEAK)
            .setNegativeButtonText(negativeBtn)
            .build()
    }

    /**
     * The main-thread executor delivers the callbacks on the UI thread, so listeners may touch
     * views directly.
     */
    private fun createPrompt(activity: AppCompatActivity, listener: BiometricListener): BiometricPrompt {
        return BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), AuthCallback(listener))
    }

}
