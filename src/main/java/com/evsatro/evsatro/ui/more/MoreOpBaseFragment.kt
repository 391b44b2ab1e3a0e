/*
 * Base fragment that listens to the shared MoreOperationsManager state and adds screen reactions
 * for the create-family operation on top of OperationsBaseFragment's handling. A progress event
 * shows a "creating" dialog, a loading event navigates to the add-family-photos screen, and a
 * failure is reported under the "Create Family" label. Every other operation gets only the base
 * handling.
 */
package com.evsatro.evsatro.ui.more

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ui.OperationsBaseFragment
import com.evsatro.evsatro.ui.more.operations.MoreOperation
import com.evsatro.evsatro.ui.more.operations.MoreOperationsManager
import com.evsatro.evsatro.ui.utils.Resource
import com.vestel.cloud.R

open class MoreOpBaseFragment: OperationsBaseFragment<MoreOperation>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MoreOperationsManager.let {
            // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and
            // restarts with a new view.
            it.operationState.observe(viewLifecycleOwner, ::handleEvent)
        }
    }

    override fun handleProgress(status: Resource.Success<MoreOperation>) {
        super.handleProgress(status)

        val operation = status.value
        when (operation) {
            is MoreOperation.CreateFamilyOperation -> showProgressDialog(
                R.string.common__progress__creating
            )
            else -> {}
        }
    }

    override fun handleLoading(status: Resource.Loading<MoreOperation>) {
        super.handleLoading(status)

        val operation = status.value
        when (operation) {
            is MoreOperation.CreateFamilyOperation -> {
                // Navigation happens on the Loading state, before any progress or failure arrives.
                findNavController().navigate(R.id.fragment_add_family_photos)
            }
            else -> {}
        }
    }

    override fun handleFailure(status: Resource.Failure<MoreOperation>): Boolean {
        val handled = super.handleFailure(status)

        val operation = status.value
        when (operation) {
            is MoreOperation.CreateFamilyOperation -> onOperationFailed(
                status.error,
                "Create Family"
            )
            else -> {}
        }
        // The base result is returned unchanged, whatever the create-family branch reported.
        return handled
    }

}
