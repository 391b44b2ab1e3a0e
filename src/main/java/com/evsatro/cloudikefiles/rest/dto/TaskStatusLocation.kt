/*
 * Gson wrapper for one task status location string, sent under the key location.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class TaskStatusLocation(
	@SerializedName("location")
	val location: String = ""
)
