/*
 * Request body that Gson writes when creating a family; both fields have no default and must be
 * given.
 */
package com.evsatro.cloudikephotos.remote.dto

import com.google.gson.annotations.SerializedName

data class FamilyCreateReq(
    @SerializedName(value = "name")
    val name: String,

    @SerializedName(value = "is_opened")
    val isOpened: Boolean
)
