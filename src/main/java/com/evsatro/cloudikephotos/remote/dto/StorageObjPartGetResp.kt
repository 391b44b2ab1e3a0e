/*
 * Gson model of a response giving a storage object part's id, the link to upload it to, and an
 * optional self link. UploadLink holds the URL, the HTTP method, and optional maps of headers and
 * parameters for the upload request. Links wraps the self LinkDto.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class StorageObjPartGetResp(
    @SerializedName("id") var id: String,
    @SerializedName("upload_link") var uploadLink: UploadLink,
    @SerializedName("_links") var links: Links?
) {
    override fun toString(): String {
        return "StorageObjPartGetResp(id=$id, uploadLink=$uploadLink, links=$links)"
    }

    data class UploadLink(
        @SerializedName("url") var url: String,
        @SerializedName("method") var method: String,
        @SerializedName("headers") var headers: HashMap<String, String>?,
        @SerializedName("parameters") var parameters: HashMap<String, String>?
    ) {
        override fun toString(): String {
            return "UploadLink(url=$url, method=$method, headers=$headers, parameters=$parameters)"
        }
    }

    data class Links(
        @SerializedName("self") var self: LinkDto
    ) {
        override fun toString(): String {
            return "Links(self=$self)"
        }
    }
}
