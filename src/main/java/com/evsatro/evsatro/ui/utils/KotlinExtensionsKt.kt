/*
 * Top-level extension helpers used across the UI: null-tolerant View visibility and ViewCompat
 * animations, text-change callbacks, and dp conversion using the app context's display density.
 * Further helpers toggle window flags, handle navigation that clears the task, and check for
 * updates. Failures take two steps: onOperationFailed posts to the main looper and asks
 * handleFailure to map SSL pinning, unauthorized and storage errors to their own reactions,
 * falling back to a generic message dialog. Both steps reuse the App's loggingOutDialog field,
 * dismissing the old dialog before storing a new one.
 */
@file:JvmName("KotlinExtensionsKt")

package com.evsatro.evsatro.ui.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ui.BaseActivity
import com.evsatro.evsatro.ui.BaseFragment
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.InsecureConnectionActivity
import com.evsatro.evsatro.ui.MainActivity
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.UpdateHardBlockActivity
import com.evsatro.evsatro.ui.files.utils.FilesHelper
import com.evsatro.evsatro.ui.preloader.PreloaderActivity
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.UpdateManager
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logWarning
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikecommon.exceptions.SSLPinningException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikefiles.core.exception.NotEnoughSpaceException
import com.vestel.cloud.R
import java.io.File
import kotlinx.coroutines.launch

/**
 * Prefers FilesHelper's content Uri and falls back to a Uri parsed from the raw absolute path.
 */
val File?.contentUri: Uri
    get() = with(FilesHelper) { this@contentUri.toContentUri() } ?: Uri.parse(this?.absolutePath)

/**
 * JvmName gives Java callers setIsVisible; a null receiver reads as not visible, and setting it
 * does nothing.
 */
@set:JvmName("setIsVisible")
var View?.isVisible: Boolean
    get() = this?.visibility == View.VISIBLE
    set(value) = setVisible(value)

/**
 * Hiding uses GONE, not INVISIBLE, so the view also gives up its layout space.
 */
fun View?.setVisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * A null dialog counts as not showing; after the null check, this.isShowing resolves to the
 * AlertDialog member, not to this extension.
 */
val AlertDialog?.isShowing: Boolean
    get() = this != null && this.isShowing

fun dismissDialog(dialog: AlertDialog?) {
    // The extension returns false for null, so the !! is reached only with a dialog.
    if (dialog.isShowing)
        dialog!!.dismiss()
}

fun View?.animateAlpha(alpha: Float, duration: Long) {
    this?.let {
        ViewCompat.animate(it)
            .alpha(alpha)
            .setDuration(duration)
            .setListener(object : ViewPropertyAnimatorListener {
                override fun onAnimationStart(v: View) {
                    // Fading in shows a GONE view at the start so the fade can be seen; for
                    // example, alpha 0.5f shows it, while 0f leaves visibility unchanged.
                    if (alpha > 0) setVisible(true)
                }

                override fun onAnimationEnd(v: View) {
                    // Only a full fade-out to exactly 0f hides the view, and only once the
                    // animation ends.
                    if (alpha == 0f) setVisible(false)
                }

                override fun onAnimationCancel(v: View) {
                    // A cancelled animation leaves the view visible whatever the target alpha was.
                    setVisible(true)
                }
            })
            .start()
    }
}

fun View?.animateScale(scale: Float, duration: Long) {
    this?.let {
        ViewCompat.animate(it)
            .scaleX(scale)
            .scaleY(scale)
            .setDuration(duration)
            .start()
    }
}

fun View?.animateTranslationX(translation: Float, duration: Long) {
    this?.let {
        ViewCompat.animate(it)
            .translationX(translation)
            .setDuration(duration)
            .start()
    }
}

fun View?.animateTranslationY(translation: Float, duration: Long) {
    this?.let {
        ViewCompat.animate(it)
            .translationY(translation)
            .setDuration(duration)
            .start()
    }
}

/**
 * crossinline lets the lambda run inside the anonymous TextWatcher; only the text after each
 * change is reported, as a String.
 */
inline fun EditText.setAfterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    
            }
    
            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
    
            }
    
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable.toString())
            }
        })
}

fun Activity.finishWithoutAnimation() {
    finish()
    // Zero resource ids suppress the exit transition that finish() would otherwise play.
    overridePendingTransition(0, 0)
}

fun Uri.getMimeType(): String {
    // Falls back to the wildcard type when the resolver reports no type for this Uri.
    return appContext.contentResolver.getType(this) ?: "*/*"
}

/**
 * Multiplies by screen density; for example, 8dp at density 2.75 gives 22px, while the Int version
 * truncates, so 5dp gives 13, not 13.75.
 */
fun Float.dpToPxFloat() = this * appContext.resources.displayMetrics.density

fun Int.dpToPx() = (this * appContext.resources.displayMetrics.density).toInt()

fun BaseFragment.checkInternetConnection(): Boolean {
    val available = CloudApiClient.isNetworkAvailable()
    // The offline toast is shown here, so callers only need to act on the returned flag.
    if (!available) Toasts.showOfflineError(requireActivity())
    return available
}

fun String?.isValidEmail(): Boolean {
    // Null yields false; otherwise the whole string must match Android's email pattern.
    return this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
}

fun Window?.enableFullscreen() {
    this?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

fun Window?.disableFullscreen() {
    this?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

/**
 * FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
 */
fun Window?.enableSecureWindow() {
    this?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
}

fun Window?.disableSecureWindow() {
    this?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
}

fun isActivityAlive(activity: Activity?): Boolean {
    // A null activity gives false, since null == false is false.
    return activity?.isFinishing == false
}

fun Activity.openMainIfNotLoggedIn() {
    // A missing or blank auth token counts as logged out, and the current activity is closed
    // behind MainActivity.
    if (PreferencesStore.getAuthToken().isNullOrBlank()) {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}

fun FragmentManager.getTopFragment(): Fragment? {
        // null is returned when there is no primary navigation fragment or it has no child
        // fragments.
        return this.primaryNavigationFragment?.childFragmentManager?.fragments?.lastOrNull()
}

fun Context.openStore() {
    // Tries the store app's market scheme first, and opens the store web page if no activity
    // handles that Intent.
    try {
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$packageName")))
    } catch (anfe: android.content.ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://play.google.com/store/apps/details?id=$packageName")))
    }
}

fun BaseActivity.checkForUpdate() {
    // Runs in the activity's lifecycle scope, so the check is cancelled if the activity is
    // destroyed.
    lifecycleScope.launch {
        UpdateManager.checkForUpdate(
            hardLockCallback = {
                startActivity(Intent(this@checkForUpdate,
                    UpdateHardBlockActivity::class.java))
                finishAffinity()
                overridePendingTransition(0, 0)
            },
            softLockCallback = {
                val view = layoutInflater.inflate(R.layout.dialog_update_layout, null)
                val dialog = DialogHelper.showViewDialog(this@checkForUpdate, view, null, 0, 0)

                view.findViewById<FontTextView>(com.evsatro.evsatro.R.id.update_message)?.text = getString(
                    R.string.l_update_updateSoftMessage,
                    PreferencesStore.actualVersion
                )
                view.findViewById<AppCompatButton>(com.evsatro.evsatro.R.id.update_button)?.setOnClickListener {
                    // The dialog stays open after the user is sent to the store.
                    openStore()
                }
                view.findViewById<AppCompatImageView>(com.evsatro.evsatro.R.id.update_close)?.setOnClickListener {
                    dialog?.dismiss()
                }
            }
        )
    }
}

fun Activity.openInsecureConnectionScreen() {
    startActivity(Intent(this, InsecureConnectionActivity::class.java))
    // finishAffinity closes every activity in the task, so Back cannot return to the screens that
    // met the insecure connection.
    finishAffinity()
    overridePendingTransition(0, 0)
}

fun Activity.openPreloader() {
    startActivity(Intent(this, PreloaderActivity::class.java))
    // Unlike the insecure-connection screen, the default transition animation is kept here.
    finishAffinity()
}

fun App.handleFailure(e: Throwable?): Boolean {
    // Returns true only when e is one of the recognised failures and was acted on. A handshake
    // error counts as a pinning failure only when it is caused by a certificate error.
    when {
        e is SSLPinningException || (e is javax.net.ssl.SSLHandshakeException && e.cause is java.security.cert.CertificateException) -> {
            dismissDialog(loggingOutDialog)
            mutableInsecureConnection.value = true
        }
        e is UnauthorizedException -> {
            logWarning("App", "Unauthorized access, logging out", e)
            logout()
        }
        e is NotEnoughSpaceException -> {
            dismissDialog(loggingOutDialog)
            // The storage dialog replaces any earlier one in loggingOutDialog and is given the
            // byte count that the operation required.
            loggingOutDialog = FilesHelper.suggestToFreeSpace(
                currentActivity,
                e.requiredBytes
            )
        }
        else -> return false
    }
    return true
}

fun App.onOperationFailed(
    e: Throwable? = null,
    operationName: String? = null,
    defaultMessage: String? = null,
    handle: Boolean = false
) {
    // Posting lets this be called from any thread while dialogs and LiveData are touched on the
    // main thread.
    Handler(Looper.getMainLooper()).post {
        // Known failures are always handled; the generic dialog is shown only when not suppressed
        if (!handleFailure(e) && !handle) {
            dismissDialog(loggingOutDialog)
            loggingOutDialog = DialogHelper.showMessageDialog(
                currentActivity,
                defaultMessage ?: resources.getString(R.string.l_notification_tryAgain)
            )
        }
        // Every failure is logged, whether it was handled or not; a null operationName prints as
        // "null error".
        logError("App", "$operationName error: ", e)
    }
}
