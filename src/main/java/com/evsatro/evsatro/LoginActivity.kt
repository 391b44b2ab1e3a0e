/*
 * Runs Google sign-in and turns its ID token into an app session. On resume it first checks Play
 * services. It then builds a sign-in client on the IO dispatcher, clears any cached account and
 * launches sign-in under request code 101. A returned token goes to ConnectionManager. On success
 * it logs analytics and either attaches the subscriptions flow or opens the preloader. Each
 * failure shows a dialog, or relaunches sign-in at once, and the dialog's dismissal signs out and
 * starts sign-in again.
 */
package com.evsatro.evsatro

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.evsatro.evsatro.subscriptions.SubscriptionsManager
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.errors.WhiteListException
import com.evsatro.evsatro.ui.BaseActivity
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.ui.utils.openPreloader
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.logging.Logger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.vestel.cloud.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {
    private var alertDialog: AlertDialog? = null
    private var googleServicesDialog: Dialog? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * True once login succeeded without a positive subscription state. It is saved across
     * recreation, and while it is set, resumes stop SubscriptionsManager instead of starting
     * sign-in.
     */
    private var showSubscriptions = false
    /**
     * Cleared once Play services pass, so later resumes of this instance do not rebuild the client
     * and relaunch sign-in.
     */
    private var shouldCheckServices = true

    override fun isPinLockEnabled(): Boolean {
        return canShowLogin
    }

    private var canShowLogin = false
    /**
     * Attaches only on a false-to-true change, so setting true twice attaches once.
     */
    private fun setShowSubscriptions(value: Boolean) {
        if (value && value != showSubscriptions) {
            SubscriptionsManager.attach(this)
        }
        showSubscriptions = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_google)
        supportActionBar?.hide()
        // Resetting first and then restoring means a restored true counts as a change and attaches
        // the manager to this new instance.
        setShowSubscriptions(false)
        if (savedInstanceState != null) {
            setShowSubscriptions(savedInstanceState.getBoolean(SAVE_SHOW_SUBSCRIPTIONS))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(SAVE_SHOW_SUBSCRIPTIONS, showSubscriptions)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (showSubscriptions) {
            SubscriptionsManager.stop()
        } else if (shouldCheckServices) {
            if (checkGoogleServices()) {
                shouldCheckServices = false
                // The flag is cleared before launching, so a second resume while this coroutine is
                // pending starts no second setup.
                lifecycleScope.launchWhenStarted {
                    try {
                        withContext(Dispatchers.IO) {
                            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .requestIdToken(resources.getString(R.string.google__auth__web__client__id))
                                .build()
                            googleSignInClient = GoogleSignIn.getClient(this@LoginActivity, gso)
                            // Signing out clears any cached account, so the sign-in intent starts
                            // fresh.
                            googleSignInClient?.signOut()
                        }
                        // Stops here if the activity's scope was cancelled during the IO work,
                        // before any intent is launched.
                        ensureActive()
                        requestPinIfNeeded()
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so it ends the coroutine rather than being
                        // reported as a failed operation.
                        if (e is CancellationException) throw e
                        App.getInstance().onOperationFailed(e, "Getting google client", null, true)
                    }
                }
            }
        }
    }

    /**
     * Launches the client's sign-in intent; the result comes back through onActivityResult under
     * 101.
     */
    private fun requestPinIfNeeded() {
        // 101: Google sign-in request
        startActivityForResult(googleSignInClient?.signInIntent, 101)
    }

    private fun verifyToken(token: String) {
        lifecycleScope.launch {
            try {
                findViewById<LottieAnimationView>(com.evsatro.evsatro.R.id.login_progress)?.setVisible(true)
                withContext(Dispatchers.IO) {
                    // When authenticate returns null or a null first value, initConnection is
                    // skipped, yet onLoginSuccess still runs because nothing was thrown.
                    ConnectionManager.authenticate(token, true)?.first?.let { resp ->
                        ConnectionManager.initConnection(resp)
                    }
                }
                ensureActive()
                onLoginSuccess()
            } catch (e: WhiteListException) {
                Logger.getDefaultLogger().debug(TAG, "Login WhiteListException:", e)
                // The refused phone keeps no session, as logging out leaves none.
                ConnectionManager.globalLogout(true)
                showDialogWithRetry(getString(R.string.l_login_phoneDenied), R.string.a_common_retry) {
                    googleSignInClient?.signOut()
                    requestPinIfNeeded()
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // The retry dialog is shown before the failure is reported. Its dismissal signs
                // out and restarts sign-in.
                showDialogWithRetry(getString(R.string.l_common_atLoginError), R.string.a_common_retry) {
                    googleSignInClient?.signOut()
                    requestPinIfNeeded()
                }
                App.getInstance().onOperationFailed(e, "verifyToken", null, true)
            } finally {
                // Runs on every path, cancellation included, so the progress animation never stays
                // visible.
                findViewById<LottieAnimationView>(com.evsatro.evsatro.R.id.login_progress)?.setVisible(false)
            }
        }
    }

    private fun onLoginSuccess() {
        ItemListAnalytics.logEvent("login", null)
        ItemListAnalytics.setUserProperty("login_status", MiscUtils.boolToFlag(true))
        val subscriptionState = ConnectionManager.getUserProfile().subscriptionState
        // With a subscription state of null or 0, the first success shows subscriptions. A state
        // of 1 or more, or a success while subscriptions are already shown, opens the preloader.
        if (!showSubscriptions && (subscriptionState == null || subscriptionState < 1L)) {
            setShowSubscriptions(true)
        } else {
            openPreloader()
        }
    }

    /**
     * messageRes is already resolved text, while retryRes is a resource id for the button.
     */
    private fun showDialogWithRetry(
        messageRes: String,
        @StringRes retryRes: Int,
        listener: DialogInterface.OnDismissListener
    ) {
        // Any open dialog is replaced, so at most one retry dialog is tracked.
        alertDialog?.dismiss()
        alertDialog = DialogHelper.showMessageDialog(
            this, messageRes, null, retryRes
        )
        // A dismiss listener fires however the dialog closes, so every close leads to a retry.
        alertDialog?.setOnDismissListener(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Runs the success path again. With showSubscriptions already true, this now opens the
            // preloader.
            100 -> onLoginSuccess()
            101 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    handleSignInResult(task)
                } else if (!CloudApiClient.isNetworkAvailable()) {
                    val alertDialog = DialogHelper.showMessageDialog(this, getString(R.string.l_notification_tryAgain))
                    alertDialog?.setOnDismissListener { requestPinIfNeeded() }
                } else {
                    finish()
                }
            }
            102 -> if (resultCode == Activity.RESULT_OK) {
                // Without a client yet, the next resume creates it and starts sign-in.
                if (googleSignInClient != null) {
                    googleSignInClient?.signOut()
                    requestPinIfNeeded()
                }
            } else {
                // Checking again shows the recovery dialog anew if services are still unavailable.
                checkGoogleServices()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed. On any such error the account is
            // cleared and sign-in restarts.
            handleSignInAccount(completedTask.getResult(ApiException::class.java)!!)
        } catch (e: ApiException) {
            Logger.getDefaultLogger().error(TAG, "handleSignInResult:failed code=" + e.statusCode)
            googleSignInClient?.signOut()
            requestPinIfNeeded()
        }
    }

    private fun handleSignInAccount(account: GoogleSignInAccount) {
        val token = account.idToken
        // A null or empty ID token cannot be verified, so sign-in restarts instead.
        if (!token.isNullOrEmpty()) {
            verifyToken(token)
        } else {
            googleSignInClient?.signOut()
            requestPinIfNeeded()
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Otherwise it replaces any earlier dialog
     * with a recovery dialog under request 102, and cancelling that dialog finishes the activity.
     */
    private fun checkGoogleServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext)
        if (status != ConnectionResult.SUCCESS) {
            Logger.getDefaultLogger().error(TAG, "CheckGoogleServices> status=$status")
            if (googleServicesDialog != null) {
                googleServicesDialog!!.dismiss()
            }
            // 102: Google Play services recovery request
            googleServicesDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                this, status, 102
            )
            googleServicesDialog?.setOnCancelListener { finish() }
            // getErrorDialog may return null, in which case nothing is shown and the check still
            // fails.
            googleServicesDialog?.show()
            return false
        }
        return true
    }

    companion object {
        private const val TAG = "LoginActivity"
        /**
         * Bundle key for showSubscriptions across recreation.
         */
        private const val SAVE_SHOW_SUBSCRIPTIONS = "show_subscriptions"
    }
}
