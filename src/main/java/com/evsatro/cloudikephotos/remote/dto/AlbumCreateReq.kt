/*
 * Gson request body that carries an album's description, type and shared-edit flag under the JSON
 * keys named in the annotations.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class AlbumCreateReq(
    @SerializedName("description") val description: String,
    @SerializedName("type") val type: String,
    @SerializedName("shared_edit") val isShareEdit: Boolean,
) {
    override fun toString(): String {
        return "AlbumCreateReq(description=$description, type=$type, isShareEdit=$isShareEdit)"
    }
}
