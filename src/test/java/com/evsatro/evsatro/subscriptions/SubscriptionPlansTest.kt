package com.evsatro.evsatro.subscriptions

import com.backendstub.BackendServer
import com.evsatro.evsatro.subscriptions.inappbilling.api.SubscriptionApi
import com.evsatro.evsatro.subscriptions.inappbilling.api.dto.ConfirmPurchaseRequest
import com.evsatro.evsatro.subscriptions.inappbilling.model.SubscriptionItem
import com.evsatro.evsatro.subscriptions.inappbilling.realm.BillingRealmModule
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * BillingManager2 stays out of the build until App compiles, so its plan load is followed here
 * through the classes it uses: SubscriptionApi built as it builds it, the page DTOs, and the
 * SubscriptionItem rows in BillingRealmModule's schema.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionPlansTest {

    @Test
    fun plansAreStoredFromProvisioningAndAnUnpaidPurchaseIsRefused() = runBlocking {
        val server = BackendServer()
        server.start()
        try {
            val api = Retrofit.Builder().baseUrl(server.url())
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(SubscriptionApi::class.java)
            val page = api.getSubscriptions(500, 0)
            // An empty next_page ends readDataFromBackend's loop.
            assertEquals("", page.nextPage)

            Realm.init(RuntimeEnvironment.getApplication())
            val config = RealmConfiguration.Builder().name("inapps_billing.realm").schemaVersion(0L)
                .modules(BillingRealmModule()).build()
            Realm.getInstance(config).use { realm ->
                realm.executeTransaction { r ->
                    page.content.forEach { r.copyToRealmOrUpdate(SubscriptionItem.fromSubscriptionInfo(it)) }
                }
                val yearly = realm.where(SubscriptionItem::class.java).equalTo("subscriptionId", "cloud_1tb_yearly").findFirst()!!
                assertEquals("yearly", yearly.billingPeriod)
                assertEquals(1L shl 40, yearly.size)
            }

            // The store answered no purchase here, so a made-up token activates nothing.
            val account = server.state.account("me@example.test")
            val token = server.state.openSession(account)
            val refused = runCatching {
                api.confirmPurchase(token, account.id.toString(), ConfirmPurchaseRequest("cloud_1tb_yearly", "made-up"))
            }.exceptionOrNull() as HttpException
            assertEquals(402, refused.code())
            assertEquals(0L, account.subscriptionState)
        } finally {
            server.shutdown()
        }
    }
}
