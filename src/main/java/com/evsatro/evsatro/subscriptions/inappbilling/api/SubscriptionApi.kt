/*
 * Declares the Retrofit endpoints for the subscription backend. One endpoint reads a page of the
 * Google subscription catalogue as a SubscriptionList. The other posts a purchase token for a
 * given user.
 */
package com.evsatro.evsatro.subscriptions.inappbilling.api

import com.evsatro.evsatro.subscriptions.inappbilling.api.dto.ConfirmPurchaseRequest
import com.evsatro.evsatro.subscriptions.inappbilling.api.dto.SubscriptionList
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface SubscriptionApi {
    @GET("provisioning-api/0/google/subscriptions/")
    suspend fun getSubscriptions(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): SubscriptionList

    /**
     * Retrofit fills the path placeholder from userId and sends the auth string as a custom
     * header. Gson turns the body into JSON.
     */
    @POST("/provisioning-api/0/users/{userId}/google_purchases/")
    suspend fun confirmPurchase(
        @Header("Mountbit-Auth") mountbitAuthString: String,
        @Path("userId") userId: String,
        @Body body: ConfirmPurchaseRequest,
    ): Any
}
