/*
 * Gson model of the parameters sent for a file upload: file name, size, checksum, metadata with
 * client data and optional geo data, and a restore flag.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class UploadParamsDto(
    @SerializedName("file_name") val fileName: String,
    @SerializedName("size") val size: Long,
    @SerializedName("checksum") val checksum: String,
    @SerializedName("meta_data") val meta: Meta,
    @SerializedName("restore") val restore: Boolean
) {
    override fun toString(): String {
        return "UploadParamsDto(fileName=$fileName, size=$size, checksum=$checksum, " +
                "meta=$meta, restore=$restore)"
    }

    data class Meta(
        @SerializedName("client_data") val clientData: ClientDataDto,
        @SerializedName("geo") val geo: GeoDto?
    ) {
        override fun toString(): String {
            return "Meta(clientData=$clientData, geo=$geo)"
        }
    }
}
