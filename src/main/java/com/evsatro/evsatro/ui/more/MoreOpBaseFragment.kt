package com.evsatro.evsatro.ui.more

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.evsatro.evsatro.ui.OperationsBaseFragment
import com.evsatro.evsatro.ui.more.operations.MoreOperation
import com.evsatro.evsatro.ui.more.operations.MoreOperationsManager
import com.evsatro.evsatro.ui.utils.ViewState
import com.vestel.cloud.R

/**
 * Only CreateFamilyOperation gets extra handling; every other operation gets just the superclass
 * behaviour.
 */
open class MoreOpBaseFragment: OperationsBaseFragment<MoreOperation>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MoreOperationsManager.let {
            // Bound to the view lifecycle, so a recreated view does not leave a second observer
            // behind.
            it.operationState.observe(viewLifecycleOwner, ::handleEvent)
        }
    }

    override fun handleLoading(status: ViewState.LoadingState<MoreOperation>) {
        super.handleLoading(status)

        val operation = status.operation
        when (operation) {
            is MoreOperation.CreateFamilyOperation -> showProgress(
                R.string.common__progress__creating
            )
        }
    }

    override fun handleSuccess(status: ViewState.SuccessState<MoreOperation>) {
        super.handleSuccess(status)

        val operation = status.operation
        when (operation) {
            is MoreOperation.CreateFamilyOperation -> {
                findNavController().c(R.id.fragment_add_family_photos)
            }
        }
    }

    override fun handleError(status: ViewState.ErrorState<MoreOperation>) {
        super.handleError(status)

        val operation = status.operation
        when (operation) {
            is MoreOperation.CreateFamilyOperation -> showError(
                status.error,
                "Create Family"
            )
        }
    }

}
