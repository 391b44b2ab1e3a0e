package com.evsatro.evsatro.ui.more.operations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.evsatro.evsatro.ui.utils.OneShotEvent
import com.evsatro.evsatro.ui.utils.Resource

/**
 * The state of the More tab's operations, observed by every MoreOpBaseFragment.
 */
object MoreOperationsManager {
    private val mutableState = MutableLiveData<OneShotEvent<Resource<MoreOperation>>>()
    val operationState: LiveData<OneShotEvent<Resource<MoreOperation>>> = mutableState
}
