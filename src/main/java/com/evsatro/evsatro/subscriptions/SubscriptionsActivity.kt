/*
 * Shows the user's subscriptions in a list that switches between two tabs, starts a Play Billing
 * purchase when an item is tapped, and then confirms the purchase with the cloud server on a
 * worker thread. The adapter loads the data, and a data-set observer, registered in onResume and
 * removed in onPause, redraws the screen whenever the data changes. While a progress animation is
 * shown, the close button is disabled, and this also blocks the back press. The companion's static
 * helpers take the activity as an argument.
 */
package com.evsatro.evsatro.subscriptions

import android.database.DataSetObserver
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.subscriptions.inappbilling.manager.BillingManager2
import com.evsatro.evsatro.tool.errors.ErrorBody
import com.evsatro.evsatro.tool.errors.FileAlreadyExistsException
import com.evsatro.evsatro.tool.errors.QuotaExceeded
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.MiscUtils.runOnMainThread
import com.evsatro.evsatro.tool.showToast
import com.evsatro.evsatro.ui.BaseActivity
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.CloudApi
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.MaybeSubject
import kotlinx.coroutines.launch

class SubscriptionsActivity : BaseActivity() {
    /**
     * Set in onCreate; later code dereferences it with !!, so it must not run before onCreate.
     */
    private var adapter: SubscriptionsAdapter? = null

    /**
     * A new observer is made on every resume and unregistered on pause, so at most one is attached
     * at a time.
     */
    private var dataSetObserver: DataSetObserver? = null
    /**
     * Holds the subscription to the current purchase flow; it is replaced on each new purchase and
     * disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subscriptions)
        supportActionBar?.hide()

        findViewById<AppCompatTextView>(ViewIds.Id.closeButton).setOnClickListener { onCloseClicked(this, it) }

        // The item listener turns a tap into a purchase, and refresh() starts loading the list.
        adapter = SubscriptionsAdapter(layoutInflater).also {
            it.itemClickListener = object : SubscriptionsAdapter.OnSubscriptionClickListener {
                override fun onSubscriptionSelected(productId: String) = startPurchase(this@SubscriptionsActivity, productId)
            }
            it.refresh()
        }

        // Sets the tab states from the adapter's starting filter before any tab has been clicked.
        updateButtons()
        findViewById<AppCompatTextView>(ViewIds.Id.activeTabButton).setOnClickListener { onPrimaryClicked(this, it) }
        findViewById<AppCompatTextView>(ViewIds.Id.availableTabButton).setOnClickListener { onSecondaryClicked(this, it) }

        // On first show an empty adapter that has not finished loading leads to the progress
        // state.
        updateContent()
    }

    private fun updateButtons() {
        // A filterType of 1 disables the active tab's button; the button for the current filter
        // stays disabled.
        findViewById<AppCompatTextView>(ViewIds.id.activeTabButton).isEnabled = adapter!!.filterType != 1
        // The available tab is enabled exactly when the active tab is not, so one of the two is
        // always clickable.
        findViewById<AppCompatTextView>(ViewIds.Id.availableTabButton).isEnabled = !findViewById<AppCompatTextView>(ViewIds.Id.activeTabButton).isEnabled
    }

    override fun onBackPressed() {
        // The close button is disabled only while progress is shown, so back is ignored during
        // loading or verification.
        if (findViewById<AppCompatTextView>(ViewIds.Id.closeButton)?.isEnabled == true) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        dataSetObserver = object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                // Change notifications may arrive off the main thread, so the view update is
                // posted to the main thread.
                runOnMainThread { refreshContent(this@SubscriptionsActivity) }
            }
        }.also {
            adapter?.registerDataSetObserver(it)
        }
    }

    override fun onPause() {
        super.onPause()
        adapter?.unregisterDataSetObserver(dataSetObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the activity reference held by the adapter's listener and ends any pending
        // purchase subscription.
        adapter?.itemClickListener = null
        adapter?.detach()
        disposable?.dispose()
    }

    private fun updateContent() {
        val adapter = adapter ?: return

        // Non-empty data shows the list. Empty data hides the list and then shows or hides
        // progress according to whether loading has finished.
        if (!adapter.isEmpty) run {
            findViewById<ListView>(ViewIds.Id.subscriptionsList).apply {
                // If this adapter is already attached, only its rows are redrawn, so the ListView
                // does not reset its state.
                if (this.adapter != null && this.adapter == adapter) invalidateViews()
                else this.adapter = adapter
            }

            hideProgress()
        } else {
            findViewById<ListView>(ViewIds.Id.subscriptionsList)?.setVisible(false)
            if (adapter.getIsDataLoaded()) hideProgress()
            else showProgress()
        }
    }

    private fun verifyPurchase(purchase: Purchase) {
        // Uses only the first SKU, so the purchase must carry at least one.
        val productId = purchase.skus[0]
        val purchaseToken = purchase.purchaseToken

        logDebug("SubscriptionsActivity", "verifySubscription: $productId")

        // Progress stays on, with close and back blocked, until verifyInBackground reports the
        // result.
        showProgress()
        // The server check is blocking, so it runs off the main thread
        Thread {
            verifyInBackground(this, productId, purchaseToken, purchase)
        }.start()
    }

    @Throws(SubscriptionsManager.SubscriptionAtAnotherUserException::class)
    private fun verifySubscription(productId: String, token: String): Boolean {
        // Returns true on confirmation and also when the server reports PurchaseExists.
        // PurchaseExistsAtAnotherUser throws. A missing user id, QuotaExceeded, an unparsable or
        // unknown error body, or any other throwable gives false. Codes are compared
        // case-insensitively.
        try {
            if (PreferencesStore.getProfileUserId() == null) return false
            CloudApi.getInstance().confirmSubscriptionPayment(PreferencesStore.getProfileUserId()!!, productId, token)
        } catch (e: QuotaExceeded) {
            logError("SubscriptionsActivity", "verifySubscription> GooglePlay not confirmed subscription")
            return false
        } catch (e: FileAlreadyExistsException) {
            val error = ErrorBody.fromJson(e.message) ?: return false
            if (error.code.equals("PurchaseExists", true)) {
                logError("SubscriptionsActivity", "verifySubscription> subscription already activated")
            } else if (error.code.equals("PurchaseExistsAtAnotherUser", true)) {
                throw SubscriptionsManager.SubscriptionAtAnotherUserException(error.description)
            } else return false
        } catch (e: Throwable) {
            logError("SubscriptionsActivity", "verifySubscription error: ${e.message}", e)
            return false
        }

        return true
    }

    private fun purchaseSubscription(productId: String) {
        // MaybeSubject keeps its terminal event, so subscribing after launchPurchaseFlow still
        // receives the outcome. Only a success value leads to verification; errors and empty
        // completion are just logged.
        val purchaseProcess = MaybeSubject.create<Purchase>()
        BillingManager2.launchPurchaseFlow(this, productId, BillingClient.SkuType.SUBS, purchaseProcess)
        disposable?.dispose()
        disposable = purchaseProcess.subscribeBy(
            onError = { logError("SubscriptionsActivity", "purchase error", it) },
            onComplete = { logDebug("SubscriptionsActivity", "purchase completed") },
            onSuccess = ::verifyPurchase)
    }

    companion object {
        // Pending callback that clearPendingCallbacks() removes from its handler
        private var sharedHandler: Handler? = null
        /**
         * Paired with sharedHandler; clearPendingCallbacks acts only when both are set and then
         * clears both.
         */
        private var pendingRunnable: Runnable? = null

        fun clearPendingCallbacks() {
            if (sharedHandler != null && pendingRunnable != null) {
                sharedHandler!!.removeCallbacks(pendingRunnable!!)
                sharedHandler = null
                pendingRunnable = null
            }
        }

        /**
         * Runs on the main thread after a verified purchase; it does not hide progress itself.
         */
        private fun onPurchaseSuccess(activity: SubscriptionsActivity) {
            activity.adapter?.refresh()
            showToast(R.string.l_subscriptions_purchaseSuccessMessage)
        }

        private fun refreshContent(activity: SubscriptionsActivity) = activity.updateContent()
        private fun startPurchase(activity: SubscriptionsActivity, productId: String) = activity.purchaseSubscription(productId)
        /**
         * Switches the adapter's filter and then swaps which tab button is enabled.
         */
        private fun onPrimaryClicked(activity: SubscriptionsActivity, ignored: View) {
            activity.adapter!!.showActive()
            activity.updateButtons()
        }
        private fun onSecondaryClicked(activity: SubscriptionsActivity, ignored: View) {
            activity.adapter!!.showAvailable()
            activity.updateButtons()
        }

        private fun onCloseClicked(activity: SubscriptionsActivity, ignored: View) = activity.finish()

        /**
         * Runs on the worker thread started in verifyPurchase, and each UI step is posted to the
         * main thread. The another-user case returns early, so handlePurchase runs only after a
         * true result.
         */
        private fun verifyInBackground(activity: SubscriptionsActivity, productId: String, token: String, purchase: Purchase) {
            val verified = try {
                activity.verifySubscription(productId, token)
            } catch (e: SubscriptionsManager.SubscriptionAtAnotherUserException) {
                logError("SubscriptionsActivity", "verifySubscription: $productId error: ExistAtAnotherUser")
                runOnMainThread { showAnotherUserError(activity) }
                return
            }
            if (!verified) {
                logError("SubscriptionsActivity", "verifySubscription: $productId error!")
                runOnMainThread { showDefaultError(activity) }
            } else {
                logDebug("SubscriptionsActivity", "verifySubscription: $productId completed!")
                BillingManager2.handlePurchase(purchase)
                runOnMainThread { onPurchaseSuccess(activity) }
            }
        }

        /**
         * Hiding progress re-enables the close button and the back press before the error toast
         * appears.
         */
        private fun showDefaultError(activity: SubscriptionsActivity) {
            activity.hideProgress()
            showToast(R.string.l_notification_defaultError)
        }

        private fun showAnotherUserError(activity: SubscriptionsActivity) {
            activity.hideProgress()
            showToast(R.string.l_subscriptions_anotherUserPurchaseError)
        }
    }

    /**
     * The view changes are launched in lifecycleScope, so they run on the main dispatcher even
     * when called from a worker thread, and they are cancelled once the activity is destroyed.
     */
    private fun showProgress() {
        lifecycleScope.launch {
            findViewById<ListView>(ViewIds.Id.subscriptionsList).setVisible(false)
            findViewById<FrameLayout>(ViewIds.Id.contentContainer).setVisible(false)
            findViewById<LottieAnimationView>(ViewIds.Id.progressAnimation).setVisible(true)
            findViewById<AppCompatTextView>(ViewIds.Id.closeButton).isEnabled = false
        }
    }

    /**
     * Reverses showProgress: it shows the container and the list and re-enables closing.
     */
    private fun hideProgress() {
        lifecycleScope.launch {
            findViewById<LottieAnimationView>(ViewIds.Id.progressAnimation).setVisible(false)
            findViewById<FrameLayout>(ViewIds.Id.contentContainer).setVisible(true)
            findViewById<ListView>(ViewIds.Id.subscriptionsList).setVisible(true)
            findViewById<AppCompatTextView>(ViewIds.Id.closeButton).isEnabled = true
        }
    }
}
