/*
 * Retrofit calls to the photo service, each sending the auth token in the Mountbit-Auth header.
 */
package com.evsatro.cloudikecleaner.core.api

import com.evsatro.cloudikecleaner.core.api.model.PhotoInfo
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Url

interface PhotosApi {

    @GET("api/2/users/{userId}/photos/")
    suspend fun getPhotoInfo(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
    ): PhotoInfo

    @HEAD
    suspend fun requestByUrl(
        @Url url: String,
        @Header("Mountbit-Auth") authToken: String
    ): Response<Void>

}
