package com.evsatro.evsatro.subscriptions.inappbilling.manager

import android.app.Activity
import com.BackendConfig
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.evsatro.evsatro.App
import com.evsatro.evsatro.subscriptions.inappbilling.api.SubscriptionApi
import com.evsatro.evsatro.subscriptions.inappbilling.api.dto.ConfirmPurchaseRequest
import com.evsatro.evsatro.subscriptions.inappbilling.api.dto.SubscriptionInfo
import com.evsatro.evsatro.subscriptions.inappbilling.model.SubscriptionItem
import com.evsatro.evsatro.subscriptions.inappbilling.realm.BillingRealmMigration
import com.evsatro.evsatro.subscriptions.inappbilling.realm.BillingRealmModule
import com.evsatro.evsatro.tool.CloudApiClient
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.evsatro.tool.logInfo
import com.evsatro.evsatro.tool.logVerbose
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.evsatro.work.PreferencesStore
import io.reactivex.Single
import io.reactivex.subjects.MaybeSubject
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Single shared instance. Every coroutine here runs on the IO dispatcher under one parent Job, so
 * cancelling that Job stops all backend work started from this object.
 */
object BillingManager2 : CoroutineScope {
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Built once, on first use. The file is first opened as a dynamic instance only to read a
     * version number. That instance is closed before the typed configuration is built, and the
     * number decides which builder branch below is taken.
     */
    private val realmConfigLazy = lazy {
        val currentVersion = RealmConfiguration.Builder().name("inapps_billing.realm").build().let {
            DynamicRealm.getInstance(it)
        }.let {
            val version = it.version
            it.close()
            version
        }
        logDebug("BillingManager", "Database old schema version $currentVersion; new version 0")
        val config = RealmConfiguration.Builder()
            .name("inapps_billing.realm")
            .schemaVersion(0L)
            .modules(BillingRealmModule(), *emptyArray())
        // A migration is only attached when a database with an existing schema is present
        if (currentVersion <= 0) {
            config.deleteRealmIfMigrationNeeded()
        } else {
            config.migration(BillingRealmMigration())
        }.build()
    }

    /**
     * Built once, on first request. newBuilder copies the shared client's settings, so the
     * body-level logging added here applies only to this API's calls.
     */
    private val restApiLazy = lazy {
        val client = CloudApiClient.getClient()
            .newBuilder()
            .addInterceptor(HttpLoggingInterceptor { message ->
                logInfo("BillingManager", message)
            }.setLevel(HttpLoggingInterceptor.Level.BODY))
        Retrofit.Builder()
            .baseUrl(readBackendUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(client.build())
            .build()
            .create(SubscriptionApi::class.java)
    }

    /**
     * Made on demand by getBillingClient and cleared in dispose, so the first call after logout
     * gets a new instance.
     */
    private var billingClient: BillingClientManager? = null

    @JvmStatic
    fun readDataFromBackend() {
        logVerbose("BillingManager", "readDataFromBackend")
        launch {
            try {
                // The offset advances by the page size, so requests are made at offsets 0, 500,
                // 1000 and so on until the loop ends.
                var pageOffset = 0
                val size = 500
                val data = arrayListOf<SubscriptionInfo>()
                do {
                    val page = getRestApi().getSubscriptions(size, pageOffset)
                    data.addAll(page.content)
                    pageOffset += size
                } while (isActive && page.nextPage != "")
                // Nothing is written until every page has arrived. A failure on any page jumps to
                // the catch, so stored data stays as it was.
                getRealm().use { realm ->
                    realm.executeTransaction { registerSubscriptions(data, it) }
                }
            } catch (error: Throwable) {
                // Failures are reported here and not rethrown, so callers of readDataFromBackend
                // never see them.
                App.getInstance().onOperationFailed(error, "Getting subscription list from backend")
            }
        }
    }

    /**
     * Each received item becomes its own model, and an empty list adds no models.
     */
    private fun registerSubscriptions(list: ArrayList<SubscriptionInfo>, realm: Realm) {
        realm.delete(SubscriptionItem::class.java)
        logInfo("BillingManager", "Subscription models received from backend $list")
        list.forEach {
            SubscriptionItem.fromSubscriptionInfo(it).also { model ->
                logInfo("BillingManager", "Subscription model created: $model")
            }.apply {
                realm.copyToRealmOrUpdate(this)
            }
        }
    }

    /**
     * Only a success callback is offered, so callers get no error signal from this method.
     */
    fun queryProductDetails(products: List<String>, skuType: String, onSuccess: (List<SkuDetails>?) -> Unit) {
        SkuDetailsParams.newBuilder()
            .setSkusList(products)
            .setType(skuType)
            .build()
            .also {
                getBillingClient().querySkuDetails(it) { details ->
                    onSuccess(details)
                }
            }
    }

    @JvmStatic
    fun checkSubscriptionSupport(): Single<Boolean> {
        // Emits true only after every owned subscription has been confirmed with the backend, and
        // emits false when the query returns null or an empty list.
        return Single.create<Boolean> { emitter ->
            try {
                getBillingClient().queryPurchases("subs", { emitter.onError(it) }) { purchases ->
                    if (!purchases.isNullOrEmpty()) {
                        confirmSubscriptionPurchase(purchases, {
                            emitter.onSuccess(true)
                        }, { e ->
                            emitter.onError(e)
                        })
                    } else {
                        emitter.onSuccess(false)
                    }
                }
            } catch (error: Throwable) {
                // This catches only exceptions thrown while starting the query. Confirmation
                // failures arrive through the error callback above.
                emitter.onError(error)
            }
        }
    }

    fun querySubscriptions(skuType: String, onSuccess: (List<Purchase>?) -> Unit) {
        getBillingClient().queryPurchases(skuType) { purchases ->
            onSuccess(purchases)
        }
    }

    /**
     * SKUs are confirmed one at a time, in order. The first failure, including a missing auth
     * token, skips the rest and reaches onError, and onSuccess is not called. Both callbacks run
     * on an IO thread.
     */
    private fun confirmSubscriptionPurchase(
        purchases: List<Purchase>,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        launch {
            try {
                purchases.forEach { purchase ->
                    purchase.run {
                        skus.forEach { sku ->
                            logInfo("BillingManager", "confirmSubscriptionPurchase $sku")
                            getRestApi().confirmPurchase(
                                PreferencesStore.getAuthToken()!!,
                                readUserId(),
                                ConfirmPurchaseRequest(sku, purchaseToken)
                            )
                        }
                    }
                    logInfo("BillingManager", "Subscription purchase confirmed successfully $purchase")
                }
                onSuccess.invoke()
            } catch (error: Throwable) {
                logError("BillingManager", "Subscription purchases failed to confirm: ${error.message}", error)
                onError.invoke(error)
            }
        }
    }

    fun launchPurchaseFlow(
        activity: Activity,
        productId: String,
        productType: String,
        subject: MaybeSubject<Purchase>?
    ) {
        getBillingClient().purchase(activity, productId, productType, subject)
    }

    fun handlePurchase(purchase: Purchase) {
        getBillingClient().acknowledgePurchase(purchase)
    }

    @JvmStatic
    fun logout() {
        // Pending work and the billing client are released before the database step.
        dispose()
        Realm.deleteRealm(getRealmConfig())
        logInfo("BillingManager", "Logged out")
    }

    private fun dispose() {
        job.cancel()
        getBillingClient().destroy()
        billingClient = null
    }

    private fun readBackendUrl(): String {
        return BackendConfig.getServerUrl()
    }

    private fun readUserId(): String {
        return PreferencesStore.getProfileUserId().toString()
    }

    private fun getBillingClient(): BillingClientManager {
        return billingClient ?: BillingClientManager().let {
            billingClient = it
            it
        }
    }

    private fun getRealmConfig(): RealmConfiguration {
        return realmConfigLazy.value
    }

    /**
     * Each call returns a new instance that the caller must close, as readDataFromBackend does
     * with use.
     */
    private fun getRealm(): Realm {
        return Realm.getInstance(getRealmConfig())
    }

    private fun getRestApi(): SubscriptionApi {
        return restApiLazy.value
    }
}
