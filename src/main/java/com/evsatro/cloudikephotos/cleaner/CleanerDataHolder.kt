/*
 * Holds one CleanerDataProvider, created along with the holder, for cleaner queries.
 */
package com.evsatro.cloudikephotos.cleaner

import com.evsatro.cloudikephotos.cleaner.data.CleanerDataProvider

class CleanerDataHolder {
    val dataProvider = CleanerDataProvider()
}
