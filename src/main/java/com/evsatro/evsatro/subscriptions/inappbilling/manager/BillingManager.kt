package com.evsatro.evsatro.subscriptions.inappbilling.manager

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.showToast
import com.vestel.cloud.R
import io.reactivex.subjects.MaybeSubject

class BillingClientManager : PurchasesUpdatedListener {
    private var billingClient: BillingClient? = null
    private var skuDetails: List<SkuDetails>? = null
    private var purchaseSubject: MaybeSubject<Purchase>? = null
    /**
     * The client is built on first use and reused after that. Once destroy clears it, the next
     * access builds a fresh one.
     */
    private val billingClientInstance: BillingClient?
        get() {
            val billingClient = this.billingClient
            if (billingClient == null) {
                val billingClient2 = BillingClient.newBuilder(App.getInstance())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build()
                this.billingClient = billingClient2
                return billingClient2
            }
            return billingClient
        }

    private fun connectToGooglePlayBilling(
        onConnected: () -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        logInfo(TAG, "connectToGooglePlayBilling start")
        val eventListener: BillingClientStateListener =
            object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    logInfo(
                        TAG,
                        "connectToGooglePlayBilling finished. BillingResult: $billingResult"
                    )
                    // Code 0 is BillingResponseCode.OK.
                    if (billingResult.responseCode == 0) {
                        onConnected()
                    } else {
                        onError(
                            RuntimeException("Billing service result $billingResult, msg = ${billingResult.debugMessage}")
                        )
                    }
                }

                // Nothing reconnects here. isReady turns false, so the next executeWhenConnected
                // starts a new connection.
                override fun onBillingServiceDisconnected() {
                    logError(TAG, "connectToGooglePlayBilling disconnected")
                }
            }
        billingClientInstance!!.startConnection(eventListener)
    }

    /**
     * When the client is not ready, onConnected runs later from the setup callback. onError fires
     * only for a failed setup, not for a failure inside onConnected.
     */
    private fun executeWhenConnected(
        onError: ((Throwable) -> Unit)? = null,
        onConnected: () -> Unit,
    ) {
        if (billingClientInstance!!.isReady) {
            onConnected()
        } else {
            connectToGooglePlayBilling({
                onConnected()
            }) {
                logError(TAG, "Failed connectToGooglePlayBilling", it)
                onError?.invoke(it)
            }
        }
    }

    /**
     * The toast appears only when the billing connection cannot be set up.
     */
    fun purchase(
        activity: Activity,
        productId: String,
        productType: String,
        purchaseSubject: MaybeSubject<Purchase>?,
    ) = executeWhenConnected({
        showToast(R.string.l_subscriptions_unavailablePurchaseError)
    }) { launchPurchaseForSku(productId, purchaseSubject, activity, productType) }

    fun querySkuDetails(
        params: SkuDetailsParams,
        onSuccess: (List<SkuDetails>?) -> Unit,
    ) = executeWhenConnected {
        billingClientInstance!!.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == 0) {
                // The cache is replaced by each query's result, so after a single-SKU fetch it
                // holds only that SKU.
                skuDetails = skuDetailsList
                onSuccess(skuDetailsList)
            } else {
                // On failure onSuccess is never called, so a purchase waiting on this query never
                // starts.
                logError(
                    TAG,
                    "Error: querySkuDetailsAsync, result = $billingResult"
                )
            }
        }
    }

    fun destroy() {
        logInfo(TAG, "Destroying the manager")

        if (billingClientInstance?.isReady == true) {
            billingClientInstance?.endConnection()
            // The field is cleared only when the client was ready.
            this.billingClient = null
        }
    }

    @Suppress("unused")
    fun queryPurchases(
        skuType: String,
        onError: ((Throwable) -> Unit)? = null,
        onSuccess: (List<Purchase>?) -> Unit,
    ) = executeWhenConnected({ onError?.invoke(it) }) {
        billingClientInstance!!.queryPurchasesAsync(skuType) { result, purchases ->
            logInfo(TAG, "queryPurchases responseCode = ${result.responseCode}")
            // The list is logged before the response code is checked.
            if (purchases.isNotEmpty()) {
                logInfo(TAG, "Purchase list: $purchases")
            } else {
                logError(TAG, "Purchase list empty")
            }
            if (result.responseCode == 0) {
                onSuccess(purchases)
            } else {
                onError?.invoke(Throwable("queryPurchasesAsync response code = ${result.responseCode}"))
            }
        }
    }

    fun acknowledgePurchase(purchase: Purchase) {
        // Purchases in any other state, such as pending, are skipped without logging.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                executeWhenConnected {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    // The outcome is only logged, and the caller is not notified.
                    billingClientInstance!!.acknowledgePurchase(acknowledgePurchaseParams) {
                        logInfo(TAG, "onAcknowledgePurchaseResponse ${it.responseCode} ${it.debugMessage}")
                    }
                }
            } else {
                logInfo(TAG, "Purchase $purchase is already Acknowledged")
            }
        }
    }

    // Listen updates after purchase
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        logInfo(TAG, "onPurchasesUpdated billingResult: $billingResult purchases: $list")
        // A single update settles the stored subject. MaybeSubject keeps only its first onSuccess,
        // so when the list holds several new purchases, only the first reaches the caller.
        // onComplete then ends a subject that got no purchase, and clearing it drops this
        // listener's link until the next startPurchaseFlow.
        purchaseSubject?.also { purchaseSubject ->
            if (billingResult.responseCode == 0 && list != null) {
                list.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        purchaseSubject.onSuccess(purchase)
                    } else {
                        logError(
                            TAG,
                            "purchase.purchaseState = ${purchase.purchaseState}, purchase = $purchase",
                        )
                    }
                }
            } else if (billingResult.responseCode == 1) {
                // Code 1 is USER_CANCELED. The subject completes empty below.
                logError(TAG, "onPurchasesUpdated error: USER_CANCELED")
            } else if (billingResult.responseCode == 7 && list != null) {
                // Code 7 is ITEM_ALREADY_OWNED. The owned purchase is still passed on if it is not
                // yet acknowledged.
                list.forEach {
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged) {
                        purchaseSubject.onSuccess(it)
                    } else {
                        logError(TAG, "purchase.purchaseState = ${it.purchaseState}, purchase = $it")
                    }
                }
            } else {
                logError(TAG, "onPurchasesUpdated error: ${billingResult.debugMessage}")
            }
            purchaseSubject.onComplete()
            this.purchaseSubject = null
        }
    }

    private fun launchPurchaseForSku(
        skuId: String,
        purchaseSubject: MaybeSubject<Purchase>?,
        activity: Activity,
        skuType: String,
    ) {
        // Cached details are used only when they contain this SKU. Otherwise the condition is not
        // true, and the details are fetched for this SKU alone.
        if (skuDetails?.any { it.sku == skuId }?.let { item ->
                startPurchaseFlow(
                    purchaseSubject,
                    activity,
                    skuDetails?.firstOrNull { it.sku == skuId } ?: return@let false
                )
                true
            } != true
        ) {
            SkuDetailsParams
                .newBuilder()
                .setSkusList(listOf(skuId))
                .setType(skuType)
                .build()
                .run {
                    querySkuDetails(this) { skuDetailsList ->
                        startPurchaseFlow(purchaseSubject, activity, skuDetailsList!![0])
                    }
                }
        }
    }

    private fun startPurchaseFlow(
        purchaseSubject: MaybeSubject<Purchase>?,
        activity: Activity,
        skuDetails: SkuDetails,
    ) {
        // The subject is stored before the flow launches so onPurchasesUpdated can find it. Only
        // one is held, so a second purchase replaces the first's subject.
        this.purchaseSubject = purchaseSubject
        billingClientInstance!!.also { billingClient ->
            BillingFlowParams
                .newBuilder()
                .setSkuDetails(skuDetails)
                .build()
                .also {
                    billingClient.launchBillingFlow(activity, it)
                }
        }
    }

    companion object {
        private const val TAG = "BillingInternal"
    }
}
