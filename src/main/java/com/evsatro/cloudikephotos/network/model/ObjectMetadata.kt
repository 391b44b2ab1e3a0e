package com.evsatro.cloudikephotos.network.model

import com.evsatro.cloudikephotos.remote.dto.GeoDto
import com.google.gson.annotations.SerializedName

/** The Upload-Params of a proxy upload: the photo's name, size, checksum and client data. */
data class ObjectMetadata(
    @SerializedName("file_name") val fileName: String,
    @SerializedName("size") val size: Long,
    @SerializedName("checksum") val checksum: String,
    @SerializedName("metadata") val metadata: MetadataMap,
    @SerializedName("restore") val restore: Boolean,
) {
    data class MetadataMap(
        @SerializedName("client_data") val clientData: ModifyData,
        @SerializedName("geo") val geo: GeoDto?,
    )
}
