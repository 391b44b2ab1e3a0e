/*
 * Asks for a PIN when the app comes back from the background, and marks the window as secure while
 * the PIN lock is on. The App instance tracks how many activities are started and which one is
 * current; each activity moves the count up and down as it starts and stops. The PIN check in
 * onStart runs before the count goes up, so a count of zero means no other activity of the app is
 * started. onCreate also builds a custom action bar with a title and a back button, and sends
 * incoming intents to handleIntent.
 */
package com.evsatro.evsatro.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.UpdateManager
import com.evsatro.evsatro.ui.more.security.PinMode
import com.evsatro.evsatro.ui.utils.FileContracts.PinContract
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.disableSecureWindow
import com.evsatro.evsatro.ui.utils.enableSecureWindow
import com.evsatro.evsatro.ui.utils.finishWithoutAnimation
import com.evsatro.evsatro.ui.utils.openInsecureConnectionScreen
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R

open class BaseActivity : AppCompatActivity() {

    protected open val toolbarTitleRes: Int = 0
    private var toolbarTitle: AppCompatTextView? = null
    protected fun getToolbarTitle(): AppCompatTextView? {
        return toolbarTitle
    }

    private var pinShown: Boolean = false
    fun setPinShown(isShown: Boolean) {
        pinShown = isShown
    }

    fun isPinShown(): Boolean {
        return pinShown
    }

    protected open fun isPinLockEnabled(): Boolean {
        return true
    }

    /**
     * True only when the subclass keeps the lock on, no PIN screen is already up, no activity is
     * started, the user enabled the PIN, and the app is not hard-locked by an update.
     */
    protected fun shouldRequestPin(): Boolean {
        return isPinLockEnabled()
                && !pinShown
                && App.getInstance().activityCount == 0  // application was loaded in background
                && PreferencesStore.isSecurityUsePin
                && UpdateManager.isHardLocked.not()
    }

    /**
     * If the PIN is confirmed, pinShown is cleared and onUnlock runs; if not, pinShown stays true,
     * so a later onStart does not launch the PIN screen again.
     */
    private val pinLauncher: ActivityResultLauncher<PinMode> =
        registerForActivityResult(PinContract()) { pinConfirmed ->  // receive success flag
            pinShown = !pinConfirmed
            if (pinConfirmed) onUnlock()
        }

    override fun onStart() {
        // Must come before the increment. For example, on a cold start the count is 0, so the PIN
        // is requested, and then the count becomes 1.
        requestPinIfNeeded()
        App.getInstance().activityCount++
        super.onStart()
    }

    private fun requestPinIfNeeded() {
        if (shouldRequestPin()) {
            // Set before launching, so another onStart while the PIN screen is open does not
            // launch it twice.
            pinShown = true
            pinLauncher.launch(PinMode.ENTER)
            overridePendingTransition(0, 0)
        }
    }

    protected open fun onUnlock() {}


    override fun onResume() {
        super.onResume()
        App.getInstance().currentActivity = this
        // Checked on every resume, so turning the PIN preference on or off takes effect the next
        // time a screen resumes.
        if (isPinLockEnabled() && PreferencesStore.isSecurityUsePin) {
            window.enableSecureWindow()
        } else {
            window.disableSecureWindow()
        }
    }

    override fun onStop() {
        App.getInstance().activityCount--
        super.onStop()
        // The next activity's onResume can run before this onStop, so the current activity is
        // cleared only if it is still this one.
        if (this == App.getInstance().currentActivity)
            App.getInstance().currentActivity = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MiscUtils.applyPreferredLocale()

        supportActionBar?.let { actionBar ->
            val view = layoutInflater.inflate(R.layout.toolbar_title_back, null)
            toolbarTitle = view.findViewById(R.id.toolbar_title)

            toolbarTitle!!.apply {
                // The title's layout params are cast to LinearLayoutCompat's type to set its start
                // margin.
                val p: LinearLayoutCompat.LayoutParams =
                    layoutParams as LinearLayoutCompat.LayoutParams
                p.marginStart = 10.dpToPx()
                layoutParams = p
                // A value of 0 means the subclass gave no title resource, so the text is left as
                // inflated.
                if (toolbarTitleRes != 0) setText(toolbarTitleRes)
            }
            view.findViewById<View>(R.id.toolbar_back)?.apply {
                setOnClickListener { finish() }
            }

            actionBar.setCustomView(
                view,
                ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(false)

            // remove toolbar content insets
            val toolbar = if (view.parent is Toolbar) view.parent as Toolbar else null
            toolbar?.setContentInsetsRelative(0, 0)
        }

        // The screen for an insecure connection is not opened while the app is hard-locked for an
        // update.
        App.getInstance().insecureConnection.observe(this) { insecure ->
            if (insecure) {
                if (!UpdateManager.isHardLocked) openInsecureConnectionScreen()
            }
        }

        // On creation, only intents that carry an action are handled; onNewIntent hands on every
        // intent.
        if (intent.action != null) {
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        super.onNewIntent(intent)
    }

    protected open fun handleIntent(intent: Intent) {}
}
