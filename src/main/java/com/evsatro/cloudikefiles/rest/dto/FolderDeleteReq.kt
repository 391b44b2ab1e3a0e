/*
 * Gson body for deleting a folder, with its two flags sent as only_empty and without_trash.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FolderDeleteReq(
	@SerializedName("path")
	val path: String,
	@SerializedName("only_empty")
	val onlyEmpty: Boolean,
	@SerializedName("without_trash")
	val withoutTrash: Boolean
)
