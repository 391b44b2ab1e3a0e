/*
 * Gson body requesting upload part partNum under tempPath, a key FileCreateResponse also returns.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FilePartCreateRequest (
    @SerializedName("temp_path") val tempPath: String,
    @SerializedName("part_num") val partNum: Int
)
