package com.evsatro.evsatro.ui.more.operations

/**
 * Operations started from the More tab whose progress MoreOpBaseFragment shows.
 */
sealed class MoreOperation {
    object CreateFamilyOperation : MoreOperation()
}
