/*
 * Gson body for creating a folder at path, with created and modified times as Long values.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FolderCreateReq(
	@SerializedName("path")
	val path: String,
	@SerializedName("created")
	val createdAt: Long,
	@SerializedName("modified")
	val modifiedAt: Long
)
