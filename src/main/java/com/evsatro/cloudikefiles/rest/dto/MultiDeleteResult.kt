/*
 * Gson result of deleting several items: success and failure counts plus node metadata, all with
 * empty defaults.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class MultiDeleteResult(
	@SerializedName("success")
	val numSuccessful: Int = 0,
	@SerializedName("failed")
	val numFailed: Int = 0,
	@SerializedName("nodes")
	val nodes: List<FileMetadata> = emptyList()
)
