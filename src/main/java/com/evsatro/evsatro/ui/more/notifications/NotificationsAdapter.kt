package com.evsatro.evsatro.ui.more.notifications

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikelogbook.dto.BaseEventDto
import com.evsatro.cloudikelogbook.dto.LongIdEvent
import com.evsatro.cloudikelogbook.dto.MessageEvent
import com.evsatro.cloudikelogbook.dto.TypedEvent
import com.evsatro.cloudikelogbook.entity.CoreEventModel
import com.vestel.cloud.R

/**
 * The log book's feed as LogBook's timeline gives it: a day's header (LongIdEvent), then that
 * day's events, newest first. Family members joining or leaving show the push's message; the
 * reminders to enable backups show their log book message.
 */
class NotificationsAdapter : RecyclerView.Adapter<NotificationsAdapter.EventHolder>() {
    private var events: List<BaseEventDto> = emptyList()

    fun submitList(list: List<BaseEventDto>) {
        events = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        EventHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false))

    override fun onBindViewHolder(holder: EventHolder, position: Int) {
        val context = holder.itemView.context
        holder.text.text = when (val event = events[position]) {
            is LongIdEvent -> DateUtils.formatDateTime(context, event.getTimestamp(), DateUtils.FORMAT_SHOW_DATE)
            is MessageEvent -> event.message
            is TypedEvent -> context.getString(
                if (event.type == CoreEventModel.Type.ENABLE_CONTACTS.key) R.string.l_notification_logbookEnableBackupMessage
                else R.string.l_notification_logbookEnableUploadMediaMessage
            )
            else -> null
        }
    }

    class EventHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.notificationText)
    }
}
