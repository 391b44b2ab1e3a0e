/*
 * A request body that Gson writes as one JSON field, "path", holding path.
 */
package com.evsatro.cloudikefiles.rest.dto

import com.google.gson.annotations.SerializedName

data class LinkDeleteRequest(@SerializedName("path") val path: String)
