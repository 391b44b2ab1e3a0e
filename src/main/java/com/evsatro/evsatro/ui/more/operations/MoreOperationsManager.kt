/*
 * Turns the photos blocking-operation state into the More tab's operation state. Only states whose
 * value is PhotoOperation.Cancel are forwarded, rewrapped as CreateFamilyOperation with the same
 * status kind and tag or error. All other states are dropped.
 */
package com.evsatro.evsatro.ui.more.operations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.utils.OneShotEvent
import com.evsatro.evsatro.ui.utils.Resource

/**
 * The state of the More tab's operations, observed by every MoreOpBaseFragment. The family
 * banner creates the family through PhotosBlockingOperationHandler (PhotoOperation.Cancel); its
 * states come here as CreateFamilyOperation.
 */
object MoreOperationsManager {
    /**
     * MediatorLiveData observes its source only while this LiveData has an active observer.
     */
    val operationState: LiveData<OneShotEvent<Resource<MoreOperation>>> =
        MediatorLiveData<OneShotEvent<Resource<MoreOperation>>>().apply {
            addSource(PhotosBlockingOperationHandler.state) { event ->
                val status = event.peekContent()
                // A null status or a non-Cancel operation returns early, leaving the last
                // forwarded value in place.
                if (status?.value !is PhotoOperation.Cancel) return@addSource
                val operation = MoreOperation.CreateFamilyOperation
                // Failure carries only the error and Ready carries only the operation, matching
                // how the source status is built.
                value = OneShotEvent(when (status) {
                    is Resource.Success -> Resource.Success(operation, status.tag)
                    is Resource.Loading -> Resource.Loading(operation, status.tag)
                    is Resource.Failure -> Resource.Failure(operation, status.error)
                    is Resource.Ready -> Resource.Ready(operation)
                })
            }
        }
}
