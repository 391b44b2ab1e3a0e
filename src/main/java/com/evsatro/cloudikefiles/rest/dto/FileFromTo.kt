/*
 * Gson body naming a source and a destination path, plus whether an existing destination may be
 * overwritten.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileFromTo (
    @SerializedName("from_path") val fromPath: String,
    @SerializedName("to_path") val toPath: String,
    @SerializedName("overwrite") val overwrite: Boolean
)
