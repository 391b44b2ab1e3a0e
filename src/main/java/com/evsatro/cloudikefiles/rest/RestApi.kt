/*
 * Declares the file service's API v2 endpoints for Retrofit, each returning an RxJava Single. Most
 * calls carry the Mountbit-Auth header, passed through as given. Calls typed as
 * Response<ResponseBody> report a non-2xx status inside the Response rather than as an error.
 * Calls typed as a DTO fail with HttpException instead, which the RestHelper operators can map and
 * retry. deleteMultiple answers with a TaskStatusLocation, and the task endpoints read status and
 * result by task id.
 */
package com.evsatro.cloudikefiles.rest

import com.evsatro.cloudikefiles.rest.dto.FileCreateRequest
import com.evsatro.cloudikefiles.rest.dto.FileCreateResponse
import com.evsatro.cloudikefiles.rest.dto.FileFromTo
import com.evsatro.cloudikefiles.rest.dto.FileGetResponse
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikefiles.rest.dto.FileMultiDeleteRequest
import com.evsatro.cloudikefiles.rest.dto.FilePartCreateRequest
import com.evsatro.cloudikefiles.rest.dto.FilePartCreateResponse
import com.evsatro.cloudikefiles.rest.dto.FileRenameReq
import com.evsatro.cloudikefiles.rest.dto.FolderCreateReq
import com.evsatro.cloudikefiles.rest.dto.FolderDeleteReq
import com.evsatro.cloudikefiles.rest.dto.LinkCreateRequest
import com.evsatro.cloudikefiles.rest.dto.LinkDeleteRequest
import com.evsatro.cloudikefiles.rest.dto.MultiDeleteResult
import com.evsatro.cloudikefiles.rest.dto.TaskStatus
import com.evsatro.cloudikefiles.rest.dto.TaskStatusLocation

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

interface RestApi {

    /**
     * Returns only where the started task can be found, not its outcome; the outcome is read later
     * through the task endpoints below.
     */
    @POST("api/2/fileops/multi/delete/")
    fun deleteMultiple(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FileMultiDeleteRequest
    ): Single<TaskStatusLocation>

    /**
     * Move and copy share the FileFromTo body and differ only in path. The raw Response lets the
     * caller check the status code, since a non-2xx answer does not fail the Single.
     */
    @POST("api/2/fileops/move/")
    fun moveFiles(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FileFromTo
    ): Single<Response<okhttp3.ResponseBody>>

    @POST("api/2/fileops/copy/")
    fun copyFiles(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FileFromTo
    ): Single<Response<okhttp3.ResponseBody>>

    @POST("api/2/fileops/folder_create/")
    fun createFolder(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FolderCreateReq
    ): Single<Response<okhttp3.ResponseBody>>

    @POST("api/2/fileops/delete/")
    fun deleteFile(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FolderDeleteReq
    ): Single<Response<okhttp3.ResponseBody>>

    @POST("api/2/fileops/rename/")
    fun renameFile(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FileRenameReq
    ): Single<Response<okhttp3.ResponseBody>>

    @POST("api/2/links/create/")
    fun createLink(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: LinkCreateRequest
    ): Single<Response<okhttp3.ResponseBody>>

    @POST("api/2/links/delete/")
    fun deleteLink(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: LinkDeleteRequest
    ): Single<Response<ResponseBody>>

    @POST("api/2/files/create/")
    fun createFile(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FileCreateRequest
    ): Single<FileCreateResponse>

    @POST
    fun postToUrl(
        @Header("Mountbit-Auth") authorization: String?,
        @Url url: String
    ): Single<FileMetadata>

    @POST("api/2/files/create_part/")
    fun createPart(
        @Header("Mountbit-Auth") authorization: String,
        @Body request: FilePartCreateRequest
    ): Single<FilePartCreateResponse>

    /**
     * Retrofit percent-encodes path by default, so a slash inside it becomes %2F rather than a new
     * segment. The flags go out as a query string, e.g. ?listing=true&limit=100&offset=0.
     */
    @GET("api/2/metadata/{path}/")
    fun getMetadata(
        @Header("Mountbit-Auth") authorization: String,
        @Path("path") path: String,
        @Query("listing") listing: Boolean,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Single<FileMetadata>

    @GET
    @Streaming
    fun downloadFileRange(
        @Header("Range") range: String?,
        @Url url: String?
    ): Single<Response<ResponseBody>>

    /**
     * Kotlin callers may leave out requestedWith, in which case X-Requested-With: XMLHttpRequest
     * is sent.
     */
    @GET("api/2/task/{taskId}/")
    fun getTaskStatus(
        @Header("Mountbit-Auth") authorization: String,
        @Path("taskId") taskId: String,
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Single<TaskStatus>

    @GET("api/2/task/{taskId}/result/")
    fun getTaskResult(
        @Header("Mountbit-Auth") authorization: String,
        @Path("taskId") taskId: String,
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Single<FileMetadata>

    /**
     * Same URL as getTaskResult; only the type the body is parsed into differs.
     */
    @GET("api/2/task/{taskId}/result/")
    fun getMultiDeleteTaskResult(
        @Header("Mountbit-Auth") authorization: String,
        @Path("taskId") taskId: String,
        @Header("X-Requested-With") requestedWith: String = "XMLHttpRequest"
    ): Single<MultiDeleteResult>

    /**
     * for_view goes out as a query flag next to the encoded path.
     */
    @GET("api/2/files/get/{path}")
    fun getFile(
        @Header("Mountbit-Auth") authorization: String,
        @Path("path") path: String,
        @Query("for_view") forView: Boolean
    ): Single<FileGetResponse>
}
