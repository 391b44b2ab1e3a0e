/*
 * Declares the photos service's HTTP calls for Retrofit, each returned as an RxJava Single or
 * Completable: user, photo items, storage, resumable uploads, operations, trash, albums, families
 * and suggestions. Every method except downloadRange sends the access token in the Mountbit-Auth
 * header, and most fill userId into a path under api/2/users. Listings begin with a method taking
 * limit and filters, while the ByUrl methods take a whole URL through @Url and parse the same list
 * types. getSuggestions alone starts its path with a slash, so it resolves from the host root
 * rather than under the base URL's path. Instances come from the create() extension at the end.
 */
package com.evsatro.cloudikephotos.media

import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.upload.uploader.ProxyUploader
import com.evsatro.cloudikephotos.remote.dto.AlbumCreateReq
import com.evsatro.cloudikephotos.remote.dto.AlbumDto
import com.evsatro.cloudikephotos.remote.dto.AlbumListDto
import com.evsatro.cloudikephotos.remote.dto.AlbumPhotoListDto
import com.evsatro.cloudikephotos.remote.dto.FamilyCreateReq
import com.evsatro.cloudikephotos.remote.dto.FamilyDto
import com.evsatro.cloudikephotos.remote.dto.FamilyListDto
import com.evsatro.cloudikephotos.remote.dto.FamilyMembersResponse
import com.evsatro.cloudikephotos.remote.dto.MediaItemContentDto
import com.evsatro.cloudikephotos.remote.dto.MediaItemDto
import com.evsatro.cloudikephotos.remote.dto.PhotoItemListDto
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationCreateReq
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationDto
import com.evsatro.cloudikephotos.remote.dto.PhotoOperationListDto
import com.evsatro.cloudikephotos.remote.dto.PhotosSummaryDto
import com.evsatro.cloudikephotos.remote.dto.StorageObjCreateReq
import com.evsatro.cloudikephotos.remote.dto.StorageObjPartGetResp
import com.evsatro.cloudikephotos.remote.dto.SuggestionListDto
import com.evsatro.cloudikephotos.remote.dto.UploadInfoResponse
import com.evsatro.cloudikephotos.remote.dto.UserDto
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * No request goes out until the returned Single or Completable is subscribed; a plain Single<T> or
 * Completable fails with HttpException on a non-2xx status, while Single<Response<T>> succeeds and
 * leaves the status to the caller.
 */
interface PhotosApi {

    /**
     * Left empty so the create() extension has a receiver and callers can write
     * PhotosApi.create().
     */
    companion object

    // region User Object
    @GET(value = "api/2/users/{userId}")
    fun getUser(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
    ): Single<UserDto>
    // endregion

    // region Photos
    @GET(value = "api/2/users/{userId}/photos")
    fun getUserPhotos(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
    ): Single<PhotosSummaryDto>

    /**
     * A null updated_gt, suggestionIds or type leaves that parameter out; a list becomes a
     * repeated parameter, so suggestionIds ["a", "b"] gives
     * suggestion_id__in=a&suggestion_id__in=b.
     */
    @GET(value = "api/2/users/{userId}/photos/items/")
    fun getPhotosFirst(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Query(value = "limit") limit: Int,
        @Query(value = "updated__gt") updated_gt: Long?,
        @Query("suggestion_id__in") suggestionIds: List<String>? = null,
        @Query(value = "type") type: String? = null,
    ): Single<PhotoItemListDto>

    @GET
    fun fetchPhotosByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<PhotoItemListDto>

    /**
     * Same request and result type as fetchPhotosByUrl.
     */
    @GET
    fun fetchItemsPageByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<PhotoItemListDto>

    /**
     * Path values are URL-encoded, so an itemId containing a slash stays one segment as %2F.
     */
    @GET(value = "api/2/users/{userId}/photos/items/{itemId}")
    fun getPhotoItem(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "itemId") itemId: String,
    ): Single<MediaItemDto>

    /**
     * The item's path plus content/, parsed as MediaItemContentDto rather than the item itself.
     */
    @GET(value = "api/2/users/{userId}/photos/items/{itemId}/content/")
    fun getPhotoContent(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "itemId") itemId: String,
    ): Single<MediaItemContentDto>

    /**
     * The raw Response leaves status, headers and body to the caller, who must close the
     * ResponseBody.
     */
    @POST(value = "api/2/users/{userId}/photos/storage/")
    fun createStorage(
        @Header("Mountbit-Auth") accessToken: String,
        @Path("userId") userId: String,
        @Body request: StorageObjCreateReq,
    ): Single<Response<ResponseBody>>

    /**
     * objectId and partId are each encoded as one path segment.
     */
    @GET(value = "api/2/users/{userId}/photos/storage/{objectId}/{partId}/")
    fun getStoragePart(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "objectId") objectId: String,
        @Path(value = "partId") partId: String,
    ): Single<StorageObjPartGetResp>

    @Streaming
    @GET
    fun downloadRange(
        @Header("Range") range: String,
        @Url fileUrl: String,
    ): Single<Response<ResponseBody>>

    /**
     * Expect defaults to 100-continue, which under HTTP/1.1 asks the server to accept the headers
     * before the body is sent; the Response wrapper exposes status and headers with the
     * MediaItemDto.
     */
    @PUT
    fun putResumablePhoto(
        @Url endpoint: String,
        @Header("Mountbit-Auth") accessToken: String,
        @Header("Upload-Params") uploadParams: String,
        @Body file: ProxyUploader.FileRequestBody,
        @Header("Expect") expectContinue: String = "100-continue",
    ): Single<Response<MediaItemDto>>

    /**
     * Under the tus protocol named by Tus-Resumable, Upload-Offset is where this body starts in
     * the file: with 4 MiB already stored it is "4194304". Unlike putResumablePhoto, a non-2xx
     * status fails the Single.
     */
    @PATCH
    fun patchResumablePhoto(
        @Url endpoint: String,
        @Header("Mountbit-Auth") accessToken: String,
        @Header("Upload-Offset") uploadOffset: String,
        @Header("Tus-Resumable") tusResumable: String,
        @Body file: ProxyUploader.FileRequestBody,
        @Header("Expect") expectContinue: String = "100-continue",
    ): Single<MediaItemDto>

    /**
     * Response<Void> has no body, so only status and headers are read; under tus the server
     * reports its stored offset in the Upload-Offset header.
     */
    @HEAD
    fun headResumableUpload(
        @Url url: String,
        @Header("Mountbit-Auth") accessToken: String,
        @Header("Tus-Resumable") tusHeader: String,
    ): Single<Response<Void>>

    /**
     * Same URL and headers as headResumableUpload, but a GET whose body parses into
     * UploadInfoResponse.
     */
    @GET
    fun getResumableUploadInfo(
        @Url url: String,
        @Header("Mountbit-Auth") accessToken: String,
        @Header("Tus-Resumable") tusHeader: String,
    ): Single<UploadInfoResponse>

    /**
     * Both bounds are always sent, as created__gte and created__lte, unlike the nullable filters
     * of getPhotosFirst.
     */
    @GET(value = "api/2/users/{userId}/photos/operations/")
    fun getPhotoOperations(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Query(value = "limit") limit: Int,
        @Query(value = "created__gte") tsBegin: Long,
        @Query(value = "created__lte") tsEnd: Long,
    ): Single<PhotoOperationListDto>

    /**
     * Returns the created operation as PhotoOperationDto.
     */
    @POST(value = "api/2/users/{userId}/photos/operations/")
    fun postPhotoOperations(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Body request: PhotoOperationCreateReq,
    ): Single<PhotoOperationDto>

    /**
     * Sends the same POST, path and body type as postPhotoOperations.
     */
    @POST(value = "api/2/users/{userId}/photos/operations/")
    fun createPhotoOperation(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Body request: PhotoOperationCreateReq,
    ): Single<PhotoOperationDto>

    /**
     * operationId is encoded as a single path segment.
     */
    @GET(value = "api/2/users/{userId}/photos/operations/{operationId}")
    fun getOperation(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "operationId") operationId: String,
    ): Single<PhotoOperationDto>

    /**
     * Parses the reply as PhotoOperationListDto, so the URL must lead to an operations listing.
     */
    @GET
    fun fetchPhotosPageByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<PhotoOperationListDto>

    /**
     * Same request and parse as fetchOperationsByUrl and fetchPhotosPageByUrl.
     */
    @GET
    fun fetchStatusByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<PhotoOperationListDto>

    @GET
    fun fetchOperationsByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<PhotoOperationListDto>

    // region Trash
    @GET(value = "api/2/users/{userId}/photos/trash/items/")
    fun getTrashItems(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Query(value = "limit") limit: Int,
        @Query(value = "updated__gt") updated_gt: Long?,
    ): Single<PhotoItemListDto>


    /**
     * One lower bound, sent as created__gt, plus a state string; both are always present.
     */
    @GET(value = "api/2/users/{userId}/photos/trash/operations/")
    fun getTrashOperations(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Query(value = "limit") limit: Int,
        @Query(value = "created__gt") created_gt: Long,
        @Query(value = "state") state: String,
    ): Single<PhotoOperationListDto>

    /**
     * Same path as getTrashOperations, but bounded at both ends and with no state filter.
     */
    @GET(value = "api/2/users/{userId}/photos/trash/operations/")
    fun getTrashOperationsRange(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Query(value = "limit") limit: Int,
        @Query(value = "created__gte") from: Long,
        @Query(value = "created__lte") to: Long,
    ): Single<PhotoOperationListDto>

    /**
     * Same request type as postPhotoOperations, sent to the trash operations path.
     */
    @POST(value = "api/2/users/{userId}/photos/trash/operations/")
    fun postTrashOperations(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Body request: PhotoOperationCreateReq,
    ): Single<PhotoOperationDto>
    // endregion
    // endregion


    // region Albums
    @POST(value = "api/2/users/{userId}/photos/albums/")
    fun createAlbum(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Body album: AlbumCreateReq,
    ): Single<AlbumDto>

    /**
     * updateAlbum writes to this same path and returns the same AlbumDto type.
     */
    @GET(value = "api/2/users/{userId}/photos/albums/{albumId}")
    fun getAlbum(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "albumId") albumId: String,
    ): Single<AlbumDto>

    /**
     * updated_gt defaults to null, so a call giving only limit sends no update filter.
     */
    @GET(value = "api/2/users/{userId}/photos/albums/{albumId}/items/")
    fun getAlbumPhotosFirst(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "albumId") albumId: String,
        @Query(value = "limit") limit: Int,
        @Query(value = "updated__gt") updated_gt: Long? = null,
    ): Single<AlbumPhotoListDto>

    /**
     * Any body is ignored: completes on 2xx, errors with HttpException otherwise.
     */
    @DELETE(value = "api/2/users/{userId}/photos/albums/{albumId}/")
    fun deleteAlbum(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "albumId") albumId: String,
    ): Completable

    /**
     * The PUT body reuses AlbumCreateReq, the type createAlbum sends.
     */
    @PUT(value = "api/2/users/{userId}/photos/albums/{albumId}")
    fun updateAlbum(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "albumId") albumId: String,
        @Body request: AlbumCreateReq,
    ): Single<AlbumDto>

    /**
     * Posts under one album's path rather than the user's operations path.
     */
    @POST(value = "api/2/users/{userId}/photos/albums/{albumId}/operations/")
    fun postAlbumOperations(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "albumId") albumId: String,
        @Body request: PhotoOperationCreateReq,
    ): Single<PhotoOperationDto>

    /**
     * types is required and sent repeated, so ["a", "b"] gives type=a&type=b; suggestionIds is
     * dropped when null.
     */
    @GET(value = "api/2/users/{userId}/photos/albums")
    fun getAlbumsFirst(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Query(value = "type") types: List<String>,
        @Query(value = "limit") limit: Int,
        @Query(value = "suggestion_id__in") suggestionIds: List<String>? = null,
    ): Single<AlbumListDto>

    /**
     * Parsed as AlbumListDto, the type getAlbumsFirst returns.
     */
    @GET
    fun fetchAlbumsByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<AlbumListDto>

    /**
     * limit and tsBegin are nullable without defaults, so callers must pass them; null drops the
     * parameter.
     */
    @GET(value = "api/2/users/{userId}/photos/albums/{albumId}/operations/")
    fun getAlbumOperations(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Path(value = "albumId") albumId: String,
        @Query(value = "limit") limit: Int?,
        @Query(value = "created__gte") tsBegin: Long?,
    ): Single<PhotoOperationListDto>

    /**
     * Parsed as AlbumPhotoListDto, matching getAlbumPhotosFirst.
     */
    @GET
    fun fetchAlbumItemsByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<AlbumPhotoListDto>
    // endregion


    // region Family
    @POST(value = "api/2/users/{userId}/families")
    fun createFamily(
        @Header("Mountbit-Auth") accessToken: String,
        @Path("userId") userId: String,
        @Body family: FamilyCreateReq,
    ): Single<FamilyDto>

    /**
     * The member list parses as FamilyMembersResponse.
     */
    @GET(value = "api/2/users/{userId}/families/{familyId}/members")
    fun getFamilyMembers(
        @Header("Mountbit-Auth") accessToken: String,
        @Path("userId") userId: String,
        @Path("familyId") familyId: String,
    ): Single<FamilyMembersResponse>

    /**
     * Takes no limit or paging parameters.
     */
    @GET(value = "api/2/users/{userId}/families")
    fun getFamilies(
        @Header("Mountbit-Auth") accessToken: String,
        @Path("userId") userId: String,
    ): Single<FamilyListDto>

    /**
     * The only family path here without userId; the caller checks the status in the Response.
     */
    @DELETE(value = "api/2/family_cloud/families/{familyId}")
    fun deleteFamilyCloud(
        @Header("Mountbit-Auth") accessToken: String,
        @Path("familyId") familyId: String,
    ): Single<Response<ResponseBody>>

    /**
     * A non-2xx reply arrives in the Response rather than failing the Single.
     */
    @DELETE(value = "api/2/users/{userId}/families/{familyId}/members/{memberId}")
    fun deleteFamilyMember(
        @Header("Mountbit-Auth") accessToken: String,
        @Path("userId") userId: String,
        @Path("familyId") familyId: String,
        @Path("memberId") memberId: String,
    ): Single<Response<ResponseBody>>
    // endregion


    // region Suggestions
    @GET(value = "/api/2/users/{userId}/photos/suggestions")
    fun getSuggestions(
        @Header("Mountbit-Auth") accessToken: String,
        @Path(value = "userId") userId: String,
        @Query("lang") lang: String,
        @Query("tokens__startswith") tokens: String,
    ): Single<SuggestionListDto>

    /**
     * Parsed as SuggestionListDto, the type getSuggestions returns.
     */
    @GET
    fun fetchSuggestionsByUrl(
        @Header("Mountbit-Auth") accessToken: String,
        @Url url: String,
    ): Single<SuggestionListDto>
    // endregion
}

/** A client for the photos API with the session's HTTP settings, as PhotoManager prepares them. */
fun PhotosApi.Companion.create(): PhotosApi =
    PhotoManager.createRetrofitBuilder()
        .client(PhotoManager.createHttpClientBuilder().build())
        .build()
        .create(PhotosApi::class.java)
