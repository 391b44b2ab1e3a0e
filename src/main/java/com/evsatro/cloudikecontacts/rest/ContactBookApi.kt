/*
 * Declares the Retrofit calls for the contact book service: listing, creating and fetching a
 * user's books, uploading a book update and polling its state, and a raw download. Each book call
 * sends the auth token in the Mountbit-Auth header and returns an RxJava Single.
 */
package com.evsatro.cloudikecontacts.rest

import com.evsatro.cloudikecontacts.core.uploader.ProgressRequestBody
import com.evsatro.cloudikecontacts.rest.dto.BookCreateReq
import com.evsatro.cloudikecontacts.rest.dto.BookDto
import com.evsatro.cloudikecontacts.rest.dto.BookUpdateResp
import com.evsatro.cloudikecontacts.rest.dto.ContactBookList

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

internal interface ContactBookApi {

    /**
     * Pages through the user's books, with offset and limit sent in the query string.
     */
    @GET("/api/3/users/{userId}/contacts/books")
    fun getBooks(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Single<ContactBookList>

    @POST("/api/3/users/{userId}/contacts/books/")
    fun createBook(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Body body: BookCreateReq
    ): Single<BookDto>

    @GET("/api/3/users/{userId}/contacts/books/{bookId}")
    fun getBook(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String
    ): Single<BookDto>

    /**
     * The body streams the update file from its offset and reports progress. This path and
     * getUpdate's have no leading slash, so Retrofit resolves them against the base URL's path,
     * not the host root.
     */
    @POST("api/3/users/{userId}/contacts/books/{bookId}/updates/")
    fun uploadUpdate(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String,
        @Body body: ProgressRequestBody
    ): Single<BookUpdateResp>

    @GET("api/3/users/{userId}/contacts/books/{bookId}/updates/{updateId}/")
    fun getUpdate(
        @Header("Mountbit-Auth") authToken: String,
        @Path("userId") userId: String,
        @Path("bookId") bookId: String,
        @Path("updateId") updateId: String
    ): Single<BookUpdateResp>

    @Streaming
    @GET
    fun downloadByUrl(@Url url: String): Single<Response<ResponseBody>>

}
