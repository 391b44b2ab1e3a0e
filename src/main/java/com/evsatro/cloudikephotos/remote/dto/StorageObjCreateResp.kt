/*
 * Gson model of the reply to a storage object creation, with its id, multipart flag, file name,
 * client data and links.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class StorageObjCreateResp(
    @SerializedName("id") val id: String,
    @SerializedName("multipart_upload") val multipartUpload: Boolean,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("client_data") val clientData: ClientDataDto,
    @SerializedName("_links") val links: Links,
) {
    /**
     * self is declared non-null, while part is nullable.
     */
    data class Links(
        @SerializedName("self") val self: LinkDto,
        @SerializedName("part") val part: LinkDto?,
    )
}
