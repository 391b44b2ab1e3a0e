/*
 * Builds the family settings screen, which lists members from ManageFamilyVM and offers remove,
 * leave and invite actions. The fragment observes the members LiveData, and each update replaces
 * the adapter's whole list. Remove and leave each ask a yes/no question first. Confirming passes a
 * PhotoOperation to PhotosBlockingOperationHandler, and cancelling does nothing. Invite builds its
 * link from the view model's familyItem, which may not have arrived yet.
 */
package com.evsatro.evsatro.ui.photos.family

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.ui.DialogHelper
import com.evsatro.evsatro.ui.photos.PhotosOpBaseFragment
import com.evsatro.evsatro.ui.photos.operations.PhotoOperation
import com.evsatro.evsatro.ui.photos.operations.PhotosBlockingOperationHandler
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.vestel.cloud.R

class ManageFamilyFragment : PhotosOpBaseFragment() {

    override val toolbarLayoutRes: Int = R.layout.toolbar_title_back
    override val stubLayoutRes: Int = R.layout.fragment_manage_family
    /**
     * The adapter belongs to the fragment, not its view, so it keeps its items across view
     * recreation.
     */
    private val membersAdapter = FamilyMembersAdapter()

    override fun onToolbarAttached(toolbar: Toolbar) {
        toolbar.findViewById<View>(R.id.toolbar_back).setOnClickListener(::onBackClicked)
        toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title).setText(R.string.l_family_settings_title)
    }

    private fun onBackClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        findNavController().popBackStack()
    }

    /**
     * The view model is scoped to this fragment, so its subscriptions survive configuration
     * changes.
     */
    private val viewModel: ManageFamilyVM by viewModels()

    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so a
        // destroyed RecyclerView never gets new items.
        viewModel.members.observe(viewLifecycleOwner, ::onMembersChanged)

        // The question depends on the row. If the row's userId is the signed-in profile, the user
        // is asked about leaving; otherwise they are asked about removing that member.
        membersAdapter.removeListener = { item ->
            val action = if (item.userId == PreferencesStore.getProfileUserId()) {
                getString(R.string.l_family_leaveFamilyCloudQuestion)
            } else {
                getString(R.string.l_family_removeMemberQuestion)
            }
            DialogHelper.showYesNoDialog(requireActivity(), action, callback = object : DialogHelper.DialogCallback {
                override fun onConfirm() {
                    PhotosBlockingOperationHandler.load(PhotoOperation.RemoveFamilyMember(item))
                }
                override fun onCancel() {}
            })
        }

        // items!! throws if the leave button is pressed before any member list has arrived. The
        // wording depends on the member count: more than one member gives the family cloud removal
        // text, and one or none gives the content removal text.
        membersAdapter.leaveListener = {
            val members = membersAdapter.items!!
            val action = if (members.size > 1) {
                getString(R.string.l_family_familyCloudRemovalConfirmation)
            } else {
                getString(R.string.l_family_contentRemovalConfirmation)
            }
            DialogHelper.showYesNoDialog(requireActivity(), action, callback = object : DialogHelper.DialogCallback {
                override fun onConfirm() {
                    PhotosBlockingOperationHandler.load(PhotoOperation.Retry)
                }
                override fun onCancel() {}
            })
        }

        requireView().findViewById<RecyclerView>(ViewIds.membersRecycler).run {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = membersAdapter
        }

        // requireView() returns the same view passed in as view here.
        requireView().findViewById<LinearLayoutCompat>(ViewIds.inviteButton).setOnClickListener(::onInviteClicked)
    }

    private fun onMembersChanged(members: List<FamilyMemberItem>) {
        membersAdapter.items = members
        // notifyDataSetChanged rebinds every row, because no diff is computed between the old and
        // new lists.
        membersAdapter.notifyDataSetChanged()
    }

    private fun onInviteClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The link is null while familyItem is unset. getInviteLink is a PhotosHelper extension
        // called on the FamilyItem.
        PhotosHelper.sendInvite(
            requireActivity() as AppCompatActivity,
            viewModel.familyItem?.run { with(PhotosHelper) { getInviteLink() } },
            getString(R.string.l_family_sendInvite)
        )
    }
}
