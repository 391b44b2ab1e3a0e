/*
 * Gson request body for creating a storage object: file name, size, checksum, client data,
 * optional geo data, and multipart and restore flags.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class StorageObjCreateReq(
    @SerializedName("multipart_upload") val multipartUpload: Boolean,
    @SerializedName("file_name") val fileName: String,
    @SerializedName("size") val size: Long,
    @SerializedName("checksum") val checksum: String,
    @SerializedName("client_data") val clientData: ClientDataDto,
    @SerializedName("geo") val geo: GeoDto?,
    @SerializedName("restore") val restore: Boolean,
)
