/*
 * Stores a media bucket's id, path, name and enabled flag, plus an existence flag defaulting to
 * true.
 */
package com.evsatro.cloudikephotos.core.data.entity

import com.evsatro.cloudikephotos.core.data.dto.BucketItem

data class BucketEntity(
    val bucketId: String = "",
    val path: String = "",
    val name: String = "",
    val isEnabled: Boolean = false,
    val isExist: Boolean = true,
) {
    /**
     * isExist is dropped; only the other four fields are passed, positionally, to BucketItem.
     */
    fun toBucketItem() = BucketItem(bucketId, path, name, isEnabled)
}
