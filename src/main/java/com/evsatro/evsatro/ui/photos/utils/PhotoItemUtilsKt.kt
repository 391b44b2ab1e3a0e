/*
 * Treats a PhotoItem whose id is 0 as not yet set.
 */
package com.evsatro.evsatro.ui.photos.utils

import com.evsatro.cloudikephotos.core.data.dto.PhotoItem

fun PhotoItem.isUnset(): Boolean {
    return this.id == 0L
}
