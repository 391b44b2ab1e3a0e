/*
 * Runs the passcode keypad screen, in the mode taken from the starting intent and stored on PinVM.
 * Digit and erase taps go to the view model, which owns the entered code and the validation. This
 * activity collects the view model's pin and screenState flows and renders them as dots, the erase
 * button state and the title text. When screenState reaches CODE_CONFIRMED, or a biometric check
 * succeeds, the activity finishes with RESULT_OK. ENTER mode swaps the close button for logout,
 * and can swap erase for a biometric button that is also prompted on every resume.
 */
package com.evsatro.evsatro.ui.more.security

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.ui.BaseActivity
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.more.security.biometric.BiometricListener
import com.evsatro.evsatro.ui.more.security.biometric.BiometricUtil
import com.evsatro.evsatro.ui.utils.isVisible
import com.evsatro.evsatro.ui.view.DotView
import com.evsatro.evsatro.ui.view.DotViewState
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect

class PinActivity : BaseActivity() {

    companion object {
        /**
         * onCreate casts this extra straight to PinMode, so the starting intent must carry a
         * PinMode under this key; a missing value fails the non-null cast.
         */
        const val EXTRA_MODE = "pin_mode"
    }

    override fun isPinLockEnabled(): Boolean = false

    private val viewModel by viewModels<PinVM>()

    /**
     * Looked up on first render, after setContentView; there is no locking because only the
     * main-thread render methods read it. The array order is the order in which entered characters
     * fill the dots.
     */
    private val dotViews by lazy(LazyThreadSafetyMode.NONE) {
        arrayOf<DotView?>(
            findViewById(ViewIds.Id.pinDot1),
            findViewById(ViewIds.Id.pinDot2),
            findViewById(ViewIds.Id.pinDot3),
            findViewById(ViewIds.Id.pinDot4)
        )
    }

    /**
     * Keeps the completion listener from restarting middle to end each time a transition
     * completes.
     */
    private var transitionHandled = false  // set once the second transition has been started

    /**
     * Kept so onStop can cancel a prompt that is still showing.
     */
    private var biometricPrompt: BiometricPrompt? = null

    //region Lifecycle
    override fun onBackPressed() {
        // 'Enter' mode is root mode
        if (viewModel.pinMode == PinMode.ENTER) finishAffinity()
        else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode must be set before the button setup below, because logout and biometric
        // visibility depend on it.
        viewModel.pinMode = intent.getSerializableExtra(EXTRA_MODE) as PinMode

        setContentView(R.layout.activity_pin_code)

        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit0).setOnClickListener(::onDigit0)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit1).setOnClickListener(::onDigit1)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit2).setOnClickListener(::onDigit2)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit3).setOnClickListener(::onDigit3)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit4).setOnClickListener(::onDigit4)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit5).setOnClickListener(::onDigit5)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit6).setOnClickListener(::onDigit6)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit7).setOnClickListener(::onDigit7)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit8).setOnClickListener(::onDigit8)
        findViewById<AppCompatTextView>(ViewIds.Id.pinDigit9).setOnClickListener(::onDigit9)


        // Logout appears only in ENTER mode and close appears in every other mode. Each listener
        // is attached only to the visible button.
        findViewById<AppCompatTextView>(ViewIds.Id.pinLogout).isVisible = viewModel.pinMode == PinMode.ENTER
        if(findViewById<AppCompatTextView>(ViewIds.Id.pinLogout).isVisible) {
            findViewById<AppCompatTextView>(ViewIds.Id.pinLogout).setOnClickListener(::onLogoutClick)
        }
        findViewById<AppCompatTextView>(ViewIds.Id.pinClose).isVisible =
            !findViewById<AppCompatTextView>(ViewIds.Id.pinLogout).isVisible
        if(findViewById<AppCompatTextView>(ViewIds.Id.pinClose).isVisible) {
            findViewById<AppCompatTextView>(ViewIds.Id.pinClose).setOnClickListener(::onCloseClick)
        }

        // Biometric is offered only in ENTER mode, when the preference is on and BiometricUtil
        // reports it available. Whenever biometric is offered, the erase button is hidden, so the
        // code can then only be cleared after an invalid attempt.
        findViewById<AppCompatImageView>(ViewIds.Id.pinBiometric).isVisible =
            findViewById<AppCompatTextView>(ViewIds.Id.pinLogout).isVisible &&
                    PreferencesStore.isSecurityUseBiometric && BiometricUtil.isAvailable(this)
        if(findViewById<AppCompatImageView>(ViewIds.Id.pinBiometric).isVisible) {
            findViewById<AppCompatImageView>(ViewIds.Id.pinBiometric).setOnClickListener(::onBiometricClick)
        }
        findViewById<AppCompatImageView>(ViewIds.Id.pinErase).isVisible =
            !findViewById<AppCompatImageView>(ViewIds.Id.pinBiometric).isVisible
        if(findViewById<AppCompatImageView>(ViewIds.Id.pinErase).isVisible) {
            findViewById<AppCompatImageView>(ViewIds.Id.pinErase).setOnClickListener(::onEraseClick)
        }

        // Both collectors run on the main thread; the first pin value sets the dots and erase
        // button, and the first state sets the title.
        lifecycleScope.launchWhenCreated {
            viewModel.pin.collect(this@PinActivity::renderPin)
        }
        lifecycleScope.launchWhenCreated {
            viewModel.screenState.collect(this@PinActivity::renderScreenState)
        }

        // Intro animation in two steps: start to middle in 150 ms, then the listener runs middle
        // to end in 100 ms, once.
        findViewById<MotionLayout>(ViewIds.Id.pinMotionLayout).apply {
            setTransition(R.id.start, R.id.middle)
            setTransitionDuration(150)

            // Posted so the first transition starts after the layout has been measured.
            post { transitionToEnd() }

            setTransitionListener(object : MotionLayout.TransitionListener {
                override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                    if (!transitionHandled) {
                        transitionHandled = true
                        setTransition(R.id.middle, R.id.end)
                        setTransitionDuration(100)
                        transitionToEnd()
                    }
                }

                override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}
                override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {}
                override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}
            })
        }
    }

    /**
     * Only CREATE mode turns on the pin preference. CHANGE and ENTER only report RESULT_OK to the
     * caller.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        if (viewModel.pinMode == PinMode.CREATE) {
            PreferencesStore.isSecurityUsePin = true
        }
        finish()
    }

    private fun showBiometricPrompt() {
        // A biometric success counts the same as a confirmed code. Errors, including a
        // cancellation from onStop, are only logged, and the keypad stays usable.
        biometricPrompt = BiometricUtil.authenticate(
            activity = this,
            listener = object: BiometricListener {
                override fun onAuthSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    finishWithResult()
                }

                override fun onAuthError(errorCode: Int, errString: String) {
                    logError("PinActivity", "Can't authenticate, code = $errorCode, $errString")
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Prompts on every resume while the biometric button shows, for example each time the app
        // comes back to the foreground.
        if (findViewById<AppCompatImageView>(ViewIds.Id.pinBiometric).isVisible) {
            showBiometricPrompt()
        }
    }

    override fun onStop() {
        cancelBiometricPrompt()
        super.onStop()
    }

    private fun cancelBiometricPrompt() {
        biometricPrompt?.cancelAuthentication()
    }
    //endregion

    //region Events
    private fun onDigit0(view: View) = onDigitPressed(view, '0')
    private fun onDigit1(view: View) = onDigitPressed(view, '1')
    private fun onDigit2(view: View) = onDigitPressed(view, '2')
    private fun onDigit3(view: View) = onDigitPressed(view, '3')
    private fun onDigit4(view: View) = onDigitPressed(view, '4')
    private fun onDigit5(view: View) = onDigitPressed(view, '5')
    private fun onDigit6(view: View) = onDigitPressed(view, '6')
    private fun onDigit7(view: View) = onDigitPressed(view, '7')
    private fun onDigit8(view: View) = onDigitPressed(view, '8')
    private fun onDigit9(view: View) = onDigitPressed(view, '9')
    /**
     * Asks for confirmation first; only onConfirm calls App logout. The key tap is felt on the
     * click and again on either answer.
     */
    private fun onLogoutClick(view: View) {

        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

        DialogHelper.showYesNoDialog(this, getString(R.string.l_common_logoutConfirmation),
            null, R.string.a_common_logout, R.string.a_common_cancel, object :
                DialogHelper.DialogCallback {
                override fun onCancel() {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }

                override fun onConfirm() {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    App.getInstance().logout()
                }
            })
    }
    /**
     * Finishes without calling setResult, so the caller receives the default RESULT_CANCELED.
     */
    private fun onCloseClick(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        finish()
    }
    private fun onBiometricClick(view: View) {
        showBiometricPrompt()
    }
    private fun onEraseClick(view: View) {
        // The view model trims the code; the pin collector then redraws the dots.
        viewModel.deleteDigit()
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }

    /**
     * Any limit on code length and the comparison against the stored code are left to PinVM.
     */
    private fun onDigitPressed(view: View, char: Char) {
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        viewModel.enterDigit(char)
    }
    //endregion

    private fun renderPin(pinString: String) {
        // Erase is enabled only when there is something to delete.
        findViewById<AppCompatImageView>(ViewIds.Id.pinErase).apply {
            isEnabled = pinString.isNotEmpty()
            setImageResource(
                if (pinString.isNotEmpty()) R.drawable.ic_pin_erase_on
                else R.drawable.ic_pin_erase_off
            )
        }
        // A dot is FULL when its index is below the code length. For example, "12" fills dots 0
        // and 1 and leaves dots 2 and 3 EMPTY.
        var activeInd = 0
        dotViews.forEach { view ->
            view?.state = (if (activeInd++ <= pinString.length - 1) DotViewState.FULL else DotViewState.EMPTY)
        }
    }

    /**
     * Maps each state to a title string, except INVALID_CODE, which also shows an error, and
     * CODE_CONFIRMED, which finishes.
     */
    private fun renderScreenState(state: PinScreenState) {
        when (state) {
            PinScreenState.CREATE_PASSCODE ->
                findViewById<AppCompatTextView>(ViewIds.Id.pinTitle).setText(R.string.l_security_createPasscode)
            PinScreenState.CREATE_PASSCODE_REPEAT ->
                findViewById<AppCompatTextView>(ViewIds.Id.pinTitle).setText(R.string.l_security_repeatAccessPasscode)
            PinScreenState.CHANGE_PASSCODE ->
                findViewById<AppCompatTextView>(ViewIds.Id.pinTitle).setText(R.string.l_security_enterCurrentPasscode)
            PinScreenState.ENTER_PASSCODE ->
                findViewById<AppCompatTextView>(ViewIds.Id.pinTitle).setText(R.string.l_security_enterPasscode)
            PinScreenState.INVALID_CODE -> {
                findViewById<AppCompatTextView>(ViewIds.Id.pinTitle).apply {
                    setText(R.string.l_security_invalidCode)
                    // The REJECT constant exists only from API 30, so older devices get a
                    // long-press vibration instead.
                    if (Build.VERSION.SDK_INT >= 30) {
                        performHapticFeedback(HapticFeedbackConstants.REJECT)
                    } else {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    }
                }
                // Every dot shows the error state, whatever the code length.
                dotViews.forEach { it?.state = DotViewState.ERROR }
                // Runs only while the activity is started. After 2 s, it clears the code only if
                // the state is still INVALID_CODE, so a newer state set during the delay is not
                // overwritten.
                lifecycleScope.launchWhenStarted {
                    delay(2000)
                    if (viewModel.screenState.value == PinScreenState.INVALID_CODE)
                        viewModel.clearAndRestore()
                }
            }
            PinScreenState.CODE_CONFIRMED -> finishWithResult()
            else -> {}
        }
    }
}
