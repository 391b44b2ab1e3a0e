/*
 * Binds a list of family members into rows that each show a name, a role label and one action
 * icon. The row whose user id matches the stored profile user id gets a leave icon and a "me" role
 * label. Every other row gets a delete icon, shown only when the stored family owner id equals the
 * stored profile user id. The caller sets `items` and both listeners, and icon clicks are sent to
 * those listeners.
 */
package com.evsatro.evsatro.ui.photos.family

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.ViewIds
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.ui.view.FontTextView
import com.evsatro.evsatro.work.PreferencesStore
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.vestel.cloud.R

class FamilyMembersAdapter : RecyclerView.Adapter<FamilyMembersAdapter.FamilyMemberViewHolder>() {

    /**
     * A null list is treated as empty, so `getItemCount` returns 0 and `onBindViewHolder` binds
     * nothing.
     */
    var items: List<FamilyMemberItem>? = null
    var removeListener: ((FamilyMemberItem) -> Unit)? = null
    var leaveListener: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FamilyMemberViewHolder =
        FamilyMemberViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_family_member, parent, false)
        )

    override fun getItemCount() = items?.size ?: 0

    override fun onBindViewHolder(holder: FamilyMemberViewHolder, position: Int) {
        items?.get(position)?.let {
            holder.bind(it, removeListener, leaveListener)
        }
    }

    class FamilyMemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * This is a getter, so it reads the preferences again on each access and reflects their
         * values at bind time.
         */
        private val isCurrentUser get() = PreferencesStore.getProfileFamilyOwnerId() == PreferencesStore.getProfileUserId()

        fun bind(
            item: FamilyMemberItem,
            removeListener: ((FamilyMemberItem) -> Unit)?,
            leaveListener: (() -> Unit)?
        ) {
            with(itemView) {
                findViewById<FontTextView>(ViewIds.memberName).text = item.name
                // Any role other than OWNER or VIEWER falls back to the member label.
                findViewById<FontTextView>(ViewIds.memberRole).text = when (item.role) {
                    FamilyMemberItem.Role.OWNER -> getString(R.string.l_common_roleOwner)
                    FamilyMemberItem.Role.VIEWER -> getString(R.string.l_family_viewer)
                    else -> getString(R.string.l_common_roleMember)
                }
                // The null check stops a member with a null `userId` from matching when no profile
                // user id is stored.
                if (PreferencesStore.getProfileUserId() != null && item.userId == PreferencesStore.getProfileUserId()) {
                    findViewById<AppCompatImageView>(ViewIds.memberAction).setVisible(true)
                    findViewById<AppCompatImageView>(ViewIds.memberAction).setImageResource(R.drawable.ic_family_member_leave)
                    findViewById<FontTextView>(ViewIds.memberRole).text = getString(R.string.l_common_roleMe, findViewById<FontTextView>(ViewIds.memberRole).text)
                    findViewById<AppCompatImageView>(ViewIds.memberAction).setOnClickListener { handleItemClick(item, leaveListener, removeListener, it) }
                } else {
                    // Rows are recycled, so each branch sets the visibility, icon and click
                    // listener again and never keeps an earlier row's state.
                    findViewById<AppCompatImageView>(ViewIds.memberAction).setVisible(isCurrentUser)
                    findViewById<AppCompatImageView>(ViewIds.memberAction).setImageResource(R.drawable.ic_family_member_delete)
                    findViewById<AppCompatImageView>(ViewIds.memberAction).setOnClickListener { onRemoveClick(removeListener, item, it) }
                }

            }
        }

        /**
         * For the user's own row, an OWNER role calls `leaveListener`. Any other role passes the
         * item to `removeListener`.
         */
        private fun handleItemClick(
            item: FamilyMemberItem,
            leaveListener: (() -> Unit)?,
            removeListener: ((FamilyMemberItem) -> Unit)?,
            view: View
        ) = if (item.role == FamilyMemberItem.Role.OWNER) {
            leaveListener?.invoke()
        } else {
            removeListener?.invoke(item)
        }

        private fun onRemoveClick(
            removeListener: ((FamilyMemberItem) -> Unit)?,
            item: FamilyMemberItem,
            view: View
        ) {
            // If no listener is set, the click does nothing.
            removeListener?.invoke(item)
        }
    }

}
