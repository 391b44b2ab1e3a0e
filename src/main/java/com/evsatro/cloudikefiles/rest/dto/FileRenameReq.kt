/*
 * Gson body for renaming an item, with the new name sent as newname.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class FileRenameReq(
	@SerializedName("path")
	val path: String,
	@SerializedName("newname")
	val newName: String
)
