package com.evsatro.evsatro.ui

import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.navigation.findNavController
import com.evsatro.evsatro.subscriptions.SubscriptionsManager
import com.vestel.cloud.R

/**
 * Base of NavActivity: hands intents to parseIntent, keeps the bottom view's visibility, locks the
 * PIN gate while the app opens its own PIN screen, and opens the upgrade offer.
 */
open class BaseNavActivity : BaseActivity() {

    /**
     * True when this activity is its task's root, i.e. it was not started for another app.
     */
    val isOnRoot: Boolean
        get() = isTaskRoot

    override fun handleIntent(intent: Intent) {
        parseIntent(intent)
    }

    /**
     * A tapped push of type 1 (subscriptions) opens the subscriptions screen.
     */
    open fun parseIntent(intent: Intent?) {
        if (intent?.getIntExtra("extra_type", 0) == 1) SubscriptionsManager.attach(this)
        // The notification tapped, an ongoing reminder among them, goes away.
        intent?.getIntExtra("extra_notification_id", 0)?.let { if (it != 0) NotificationManagerCompat.from(this).cancel(it) }
    }

    open fun hideBottomView() {}

    open fun shouldShowBottomViewOnStart(): Boolean = true

    open fun shouldShowBottomViewOnStop(): Boolean = true

    /**
     * While locked no PIN is asked when the activity starts again, as when the app's own PIN
     * screen (create, change) closes.
     */
    fun setNavigationLocked(locked: Boolean) {
        setPinShown(locked)
    }

    /**
     * The app's own upgrade offer is on the More tab.
     */
    fun openUpgradeScreen() {
        findNavController(R.id.nav_host_fragment).navigate(R.id.fragment_more)
    }
}
