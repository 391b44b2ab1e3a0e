/*
 * Screen that makes the user verify identity with a PIN or a fingerprint. onCreate picks the
 * fragment: a non-blank stored PIN takes precedence, then active fingerprint, and with neither it
 * finishes at once. onVerified runs resultCallback, sets RESULT_OK and finishes. Tapping the
 * footer text opens a logout confirmation instead. onResume lazily builds a
 * FingerprintCipherHolder and, whenever fingerprint is active, shows FingerprintDialog.
 */
package com.evsatro.evsatro.ui.settings.security

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.evsatro.evsatro.App
import com.evsatro.evsatro.R.ViewIds
import com.evsatro.evsatro.tool.Toaster
import com.evsatro.evsatro.ui.BaseActivity
import com.evsatro.evsatro.ui.Dialogs
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.work.Prefs
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import io.reactivex.c.f

class VerifyActivity : BaseActivity() {

    /**
     * Confirm triggers the app-wide logout; cancel does nothing and leaves the verify screen open.
     */
    class LogoutListener : Dialogs.ConfirmDialogListener {
        override fun onConfirm() {
            App.getInstance().logout()
        }
        override fun onCancel() {}
    }

    /**
     * Called both when verification succeeds and when the logout dialog is opened, before the user
     * confirms or cancels.
     */
    var resultCallback: ResultCallback? = null

    /**
     * Built in onResume only on API 23+ with fingerprint available and active; while null,
     * showFingerprintDialog shows the no-fingerprints toast instead.
     */
    private var fingerprintCipherHolder: FingerprintCipherHolder? = null
    private var disposable: io.reactivex.b.b? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_pin)
        supportActionBar?.b()

        val frg: SecurityBaseFrg
        val prefs = Prefs.getInstance(applicationContext)
        val pinCode = prefs.securityPinCode
        // If both the PIN and fingerprint are on, the PIN fragment is shown, but onResume still
        // brings up the fingerprint dialog.
        if (pinCode.isNotBlank()) {
            frg = SecurityPinFrg.create(SecurityPinFrg.Stage.VERIFY_PIN)
            findViewById<FontTextView>(ViewIds.verifyPinFooter).setText(R.string.security__forgotPasswordFooter)
        } else if (prefs.isFingerprintActive) {
            frg = SecurityFingerFrg.newInstance()
            findViewById<FontTextView>(ViewIds.verifyPinFooter).setText(R.string.security__haveIssueWithLoginFooter)
        } else {
            Logger.getInstance().d("VerifyActivity", "Neither fingerprint nor pin-code is active")
            // The return keeps a finishing activity from adding a fragment or wiring the footer.
            finish()
            return
        }
        // On recreation the fragment manager restores the fragment already added, so adding it
        // again would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .b(R.id.verifyPinContent, frg)
                    .b()
        }

        val disposable = io.reactivex.b.b()
        this.disposable = disposable
        // events from the footer open the logout confirmation
        disposable.a(
                com.c.a.b.a_2.a(findViewById<FontTextView>(ViewIds.verifyPinFooter))
                        .b(f<Any> { showLogoutDialog() })
        )
        // Zero animations on entry, and in finish on exit, make the screen appear and vanish
        // without a transition.
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        disposable?.Y_()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back does not return to the previous screen. It starts StackEraseActivity with NEW_TASK
        // and CLEAR_TASK, which clears the task, and that activity then finishes too.
        val intent = Intent(this, StackEraseActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    fun onVerified() {
        resultCallback?.onResult()
        setResult(RESULT_OK)
        finish()
    }

    private fun showLogoutDialog() {
        resultCallback?.onResult()
        Dialogs.showConfirmDialog(this,
                getString(R.string.security__logout__confirmation),
                getString(R.string.app__name),
                R.string.common__action__logout,
                R.string.common__action__cancel,
                LogoutListener())
    }

    fun showFingerprintDialog() {
        if (fingerprintCipherHolder != null) {
            // The tag check keeps repeated onResume calls from stacking a second dialog.
            if (fragmentManager.findFragmentByTag("dialogFrg") == null) {
                val fragment = FingerprintDialog()
                fragment.setCryptoObject(androidx.core.a.a.a_2.c(fingerprintCipherHolder!!.createCipher()))
                fragment.show(fragmentManager, "dialogFrg")
            }
        } else {
            Toaster.showToast(R.string.security__error__noFingerprintsEnrolled)
        }
    }

    override fun onResume() {
        super.onResume()
        // The key must be generated before initCipher uses the same alias; the null check makes
        // this happen once per activity instance.
        if (fingerprintCipherHolder == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ResultCallback.FingerprintAvailability.isAvailable(this) &&
                Prefs.getInstance(this).isFingerprintActive) {
            fingerprintCipherHolder = FingerprintCipherHolder()
            fingerprintCipherHolder!!.generateKey("default_key")
            fingerprintCipherHolder!!.initCipher("default_key")
        }
        // This runs on every resume, so the dialog comes back each time the user returns while
        // fingerprint is active.
        if (Prefs.getInstance(this).isFingerprintActive) {
            showFingerprintDialog()
        }
    }

    companion object
}
