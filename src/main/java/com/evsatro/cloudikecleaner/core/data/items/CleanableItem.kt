/*
 * Size and name contract shared by the item types that delete results carry.
 */
package com.evsatro.cloudikecleaner.core.data.items

interface CleanableItem {
    val size: Long
    val name: String
}
