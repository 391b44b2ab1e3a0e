/*
 * Server reply for one upload part: URL, HTTP method and optional headers and parameters, like
 * FileCreateResponse minus confirmUrl and tempPath.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FilePartCreateResponse (
    @SerializedName("url") var uploadUrl: String = "",
    @SerializedName("method") var method: String = "",
    @SerializedName("headers") var headers: HashMap<String, String>? = null,
    @SerializedName("parameters") var parameters: HashMap<String, String>? = null
)
