package com.evsatro.cloudikephotos.remote.dto

/**
 * Collects the item ids of outputs with status 200 whose detail carries a non-empty item id.
 */
fun PhotoOperationDto.extractItemIds(): List<String> =
    outputs.orEmpty().filter { it.status == 200 && !it.detail?.itemId.isNullOrEmpty() }
        .map { it.detail!!.itemId }
