/*
 * Server reply to file creation: upload URL and HTTP method, optional headers and parameters,
 * confirmation URL and optional temporary path.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileCreateResponse (
    @SerializedName("url") var uploadUrl: String = "",
    @SerializedName("method") var method: String = "",
    @SerializedName("headers") var headers: HashMap<String, String>? = null,
    @SerializedName("parameters") var parameters: HashMap<String, String>? = null,
    @SerializedName("confirm_url") var confirmUrl: String = "",
    @SerializedName("temp_path") var tempPath: String? = null
)
