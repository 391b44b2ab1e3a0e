/*
 * Shows photo buckets as a list with one on/off switch each, and sends enable changes to
 * PhotoManager's timeline in batches. setBuckets loads the entries sorted by name. A tap or
 * setAllChecked changes an entry's flag, adds it to the pending set and restarts a timer. When
 * that timer finishes it calls release, which sends one request per pending entry. A failed
 * request reverts that entry and rebinds the list, and after each change the listener is told
 * whether every bucket is enabled.
 */
package com.evsatro.evsatro.ui.more.settings.bucket

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.R.id as ViewIds
import com.evsatro.evsatro.tool.TickTimer
import com.evsatro.cloudikephotos.core.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.BucketItem
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class BucketAdapter : RecyclerView.Adapter<BucketAdapter.BucketViewHolder>() {
    companion object

    var listener: BucketSwitchListener? = null
    /**
     * The current debounce timer, replaced on each scheduleNotify and cancelled by release.
     */
    private var timer: TickTimer? = null
    private var buckets = mutableListOf<BucketEntry>()

    // Entries whose enabled state changed and still has to be sent
    private val selected: MutableSet<BucketEntry> by lazy { LinkedHashSet() }

    /**
     * Replaces the list. Pending changes are dropped and the running requests of the old entries
     * are disposed, then the entries are rebuilt in name order, each starting from its item's own
     * isEnabled.
     */
    fun setBuckets(value: List<BucketItem>) {
        selected.clear()
        buckets.forEach { it.disposable?.dispose() }
        buckets.clear()
        buckets.addAll(
            value.sortedWith(BucketNameComparator())
                .map { BucketEntry(it, it.isEnabled) }
        )
        // Kotlin's all returns true on an empty list, so an empty bucket list reports true to the
        // listener.
        listener?.onChecked(buckets.all { it.isEnabled })
        notifyDataSetChanged()
    }

    /**
     * Gives every entry the same flag and queues all of them, so after the delay one request goes
     * out per bucket, even for entries that already held that value.
     */
    fun setAllChecked(checked: Boolean) {
        selected.clear()
        buckets.onEach { setEntryEnabled(it, checked) }
        notifyDataSetChanged()
        scheduleNotify()
    }

    override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
        holder.bind(buckets[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bucket, parent, false)
        return BucketViewHolder(view)
    }

    override fun getItemCount(): Int = buckets.size

    /**
     * The bucket's id, converted to Long, serves as the item id.
     */
    override fun getItemId(position: Int): Long = buckets[position].bucket.id.toLong()

    /**
     * Cancels the waiting timer and sends every queued entry at once. It runs when the timer
     * finishes and when the fragment's view is destroyed.
     */
    fun release() {
        timer?.apply { cancel() }
        // onEach returns the set itself, so clear runs only after every update has been started.
        selected.onEach { updateBucket(it) }.clear()
    }

    interface BucketSwitchListener {
        fun onChecked(checked: Boolean)
    }

    inner class BucketViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: BucketEntry) {
            // A bucket named "/" is labelled with the device model instead of its name.
            if (item.bucket.name == "/") itemView.findViewById<AppCompatTextView>(ViewIds.bucketName).text = Build.MODEL
            else itemView.findViewById<AppCompatTextView>(ViewIds.bucketName).text = item.bucket.name
            itemView.findViewById<AppCompatTextView>(ViewIds.bucketPath).text = item.bucket.path
            itemView.findViewById<SwitchCompat>(ViewIds.bucketSwitch).isChecked = item.isEnabled
            itemView.findViewById<ConstraintLayout>(ViewIds.bucketItem).setOnClickListener {
                itemView.findViewById<SwitchCompat>(ViewIds.bucketSwitch).let {
                    // The switch is flipped first, and its new state is then read back as the
                    // entry's value.
                    it.isChecked = !it.isChecked
                }
                setEntryEnabled(item, itemView.findViewById<SwitchCompat>(ViewIds.bucketSwitch).isChecked)
                listener?.onChecked(buckets.all { it.isEnabled })
                scheduleNotify()
            }
        }
    }

    // Sends the pending changes once no further toggles arrive within the delay
    private fun scheduleNotify() {
        timer?.cancel()
        // Each call replaces the previous timer, so quick successive toggles restart the wait and
        // only the last timer reaches release.
        timer = object : TickTimer(500, 500) {
            override fun onFinish() {
                release()
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()
    }

    /**
     * Starts the request for this entry, replacing any request already running for it. On error
     * the flag is inverted back to its value before the change and the whole list is rebound, so
     * the switch again shows the stored state.
     */
    private fun updateBucket(bucket: BucketEntry) {
        bucket.disposable?.dispose()
        bucket.disposable = PhotoManager
            .timeline
            .setBucketEnabled(bucket.bucket.id, bucket.isEnabled)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    bucket.isEnabled = !bucket.isEnabled
                    listener?.onChecked(buckets.all { it.isEnabled })
                    notifyDataSetChanged()
                    Logger.getDefaultLogger()
                        .error("BucketListAdapter", "enableBucket operation failed. ", it)
                },
                onComplete = {
                    Logger.getDefaultLogger()
                        .debug("BucketListAdapter", "enableBucket operation success. For - ${bucket.bucket.path}")
                }
            )
    }

    /**
     * Disposing the entry's running request stops an older result from reverting the new value.
     * The set holds an entry only once, however often it is toggled.
     */
    private fun setEntryEnabled(entry: BucketEntry, enabled: Boolean) {
        entry.disposable?.dispose(); entry.isEnabled = enabled

        selected.add(entry)
    }

    /**
     * Orders buckets by the natural order of their names, using compareValues.
     */
    class BucketNameComparator : Comparator<BucketItem> {
        override fun compare(o1: BucketItem, o2: BucketItem) = compareValues(o1.name, o2.name)
    }

    /**
     * View-side copy of a BucketItem. isEnabled is the shown value and can differ from the item's
     * own value until a request succeeds; disposable is that entry's running request.
     */
    class BucketEntry(
        val bucket: BucketItem,
        var isEnabled: Boolean,
        var disposable: Disposable? = null
    )
}
