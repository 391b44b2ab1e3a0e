/*
 * Shows the user's cloud storage subscriptions in a list, combining plans cached in a local store
 * with data refreshed from the server. refresh first rebuilds the list from the local store on the
 * calling thread, then starts a background thread that fetches plans and the user's own
 * subscriptions, syncs them into SubscriptionsManager, and rebuilds the list again. Each rebuild
 * reads the store into a new AdapterData, which sorts rows into active, expired, monthly and
 * annual lists and builds a flat list of entries. It then swaps that AdapterData in on the main
 * thread. getView turns each entry back into a row by using its type and subindex to pick a list
 * and an item. showActive and showAvailable only rebuild the entries of the current AdapterData
 * for another recurrence, without fetching.
 */
package com.evsatro.evsatro.subscriptions

import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.AppConfig
import com.evsatro.evsatro.App
import com.evsatro.evsatro.ItemListAnalytics
import com.evsatro.evsatro.subscriptions.inappbilling.manager.BillingManager2
import com.evsatro.evsatro.tool.LogUtils
import com.evsatro.evsatro.tool.MiscUtils
import com.evsatro.evsatro.tool.formatByteCount
import com.evsatro.evsatro.tool.locale
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.ui.utils.setVisible
import com.evsatro.evsatro.work.CloudApi
import com.evsatro.evsatro.work.ConnectionManager
import com.evsatro.evsatro.work.PreferencesStore
import com.vestel.cloud.R

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class SubscriptionsAdapter(private val inflater: LayoutInflater) : BaseAdapter() {

    /**
     * Called with the id of the plan whose row container was tapped; the id is taken from the
     * row's item when the row is bound.
     */
    interface OnSubscriptionClickListener {
        fun onSubscriptionSelected(subscriptionId: String)
    }

    companion object {
        private const val TAG = "SubscriptionsAdapter"

        private const val STATE_INITIAL = 0
        private const val STATE_LOADING = 1
        private const val STATE_DATA_LOADED = 2

        private const val ITEM_TYPE_ACTIVE = 1
        private const val ITEM_TYPE_AVAILABLE = 3
        private const val ITEM_TYPE_EMPTY = 4

        private const val RECURRENCE_MONTHLY = 1
        private const val RECURRENCE_YEARLY = 2
    }

    /**
     * True only after a background load has finished its final reloadData call; it stays false
     * through the first, local-only rebuild that refresh does.
     */
    fun getIsDataLoaded(): Boolean {
        return state == STATE_DATA_LOADED
    }

    /**
     * Read again at each click, so a listener set after the rows were bound still receives clicks.
     */
    var itemClickListener: OnSubscriptionClickListener? = null
    /**
     * Written from the background thread in loadInBackground and read through getIsDataLoaded.
     */
    private var state: Int = STATE_INITIAL
    /**
     * Replaced as a whole on the main thread by reloadData and never changed in place there. It is
     * null until the first swap, which is why getCount returns 0 until then.
     */
    private var adapterData: AdapterData? = null
    /**
     * RECURRENCE_MONTHLY or RECURRENCE_YEARLY. It selects both which active rows are kept and
     * which list the available rows index into, so it must match the list last passed to
     * buildEntries.
     */
    var filterType: Int = RECURRENCE_MONTHLY
        private set

    /**
     * Kotlin runs initializers in declaration order, so the preferred locale is applied before
     * dateFormat below is built.
     */
    init {
        MiscUtils.applyPreferredLocale()
    }

    /**
     * Formats expiry times in the active rows; it is created once per adapter, and
     * SimpleDateFormat is used here only from getView.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("dd-MMM-yyyy", locale)

    /**
     * Set on the caller's thread and read by the background loader, hence volatile; it stops
     * remote user data and price updates for an adapter that is no longer shown.
     */
    @Volatile
    private var detached: Boolean = false

    /**
     * The first reloadData shows cached rows at once; the background load later replaces them with
     * data synced from the server.
     */
    fun refresh() {
        reloadData()
        loadInBackground()
    }

    /**
     * Counts active, monthly and annual rows but not expired ones, so data holding only expired
     * plans is reported as empty.
     */
    override fun isEmpty(): Boolean {
        return adapterData == null || adapterData!!.isEmptyData
    }

    fun detach() {
        detached = true
    }

    private fun postNotifyChanged() {
        MiscUtils.runOnMainThread { notifyDataSetChanged() }
    }

    /**
     * The new data is fully built off the main thread before the swap, so getView never sees a
     * half-filled AdapterData.
     */
    private fun reloadData() {
        val tempData = AdapterData()
        fetchSubscriptions(tempData)
        tempData.selectSoonest()
        tempData.buildEntries(filterType)

        MiscUtils.runOnMainThread {
            adapterData = tempData
            postNotifyChanged()
        }
    }

    /**
     * Each stage runs even if an earlier one logged an error, because the helpers catch their own
     * exceptions. reloadData then always runs and the state always reaches STATE_DATA_LOADED.
     */
    private fun loadInBackground() {
        state = STATE_LOADING

        Thread {
            val remoteDataList = fetchRemoteSubscriptions()
            // User subscriptions and prices are fetched only when the server returned at least one
            // plan. A null result (the API returned nothing) or an empty list skips both steps.
            if (remoteDataList != null && remoteDataList.size > 0 && !detached) {
                fetchRemoteUserSubscriptions()
                updateSubscriptionsPrices()
            }

            if (AppConfig.refreshStorageEnabled) {
                updateStorage()
            }

            reloadData()
            state = STATE_DATA_LOADED

            postNotifyChanged()
        }.start()
    }

    /**
     * Returns null when the API returns null or fails before the list exists; a response without
     * "content" yields an empty list that is still synced.
     */
    private fun fetchRemoteSubscriptions(): ArrayList<SubscriptionsManager.SubscriptionItem>? {
        var subscriptions: ArrayList<SubscriptionsManager.SubscriptionItem>? = null
        try {
            val data = CloudApi.getInstance().allSubscriptions
            if (data != null) {
                subscriptions = ArrayList()
                if (data.has("content")) {
                    val contentArray = data.getJSONArray("content")
                    for (i in 0 until contentArray.length()) {
                        // Null array elements are skipped instead of ending the loop.
                        contentArray.getJSONObject(i)?.let {
                            val item = SubscriptionsManager.SubscriptionItem(it)
                            subscriptions!!.add(item)
                        }
                    }
                }
                // Syncs the server's plan list into the local store that fetchSubscriptions later
                // reads.
                SubscriptionsManager.syncSubscriptions(subscriptions!!)
            }
        } catch (e: Throwable) {
            LogUtils.logErrorWithThrowable(
                TAG,
                "updateRemoteSubscriptions> error.",
                e
            )
        }
        return subscriptions
    }

    /**
     * Does nothing when no profile user id is stored or the API returns null.
     */
    private fun fetchRemoteUserSubscriptions() {
        try {
            if (PreferencesStore.getProfileUserId() == null) {
                return
            }
            val data = CloudApi.getInstance().getUserSubscriptions(PreferencesStore.getProfileUserId()!!)
            val subscriptions: ArrayList<SubscriptionsManager.UserSubscriptionItem>
            if (data != null) {
                subscriptions = ArrayList()
                if (data.has("content")) {
                    val contentArray = data.getJSONArray("content")
                    var i = 0
                    val count = contentArray.length()
                    while (i < count) {
                        val it = contentArray.getJSONObject(i)
                        if (it != null) {
                            val item = SubscriptionsManager.UserSubscriptionItem(it)
                            subscriptions.add(item)
                        }
                        ++i
                    }
                }
            } else {
                return
            }
            // The sync runs inside the billing callback, so the local store gets the user's
            // subscriptions only when that callback runs. A purchase marks a server item as
            // auto-renewing when its first SKU equals the item's subscriptionId.
            BillingManager2.querySubscriptions("subs") { purchasesList ->
                purchasesList?.forEach { purchase ->
                    val item = subscriptions.firstOrNull { it.subscriptionId == purchase.skus[0] }
                    item?.autoRenewal = purchase.isAutoRenewing
                }

                SubscriptionsManager.syncUserSubscriptions(subscriptions)
            }
        } catch (e: Throwable) {
            LogUtils.logErrorWithThrowable(
                TAG,
                "updateRemoteUserSubscriptions> error.",
                e
            )
        }

    }

    /**
     * Checked here as well as in loadInBackground because the adapter can be detached while user
     * subscriptions are being fetched.
     */
    private fun updateSubscriptionsPrices() {
        if (detached) {
            LogUtils.logDebug(
                TAG,
                "updateSubscriptionsPrices> cancel. Adapter not used."
            )
            return
        }

        SubscriptionsManager.updateSubscriptionPrices()
    }

    /**
     * Refreshes the connection's user profile; a missing profile is skipped and errors are only
     * logged.
     */
    private fun updateStorage() {
        try {
            val profile = ConnectionManager.getUserProfile()
            profile?.refresh()
        } catch (e: Throwable) {
            LogUtils.logErrorWithThrowable(
                TAG,
                "UpdateStorage> error. ",
                e
            )
        }

    }

    /**
     * Reads every cached plan into one of four lists of data, using the cursor columns by name. An
     * error logs and leaves whatever rows were already added.
     */
    private fun fetchSubscriptions(data: AdapterData) {
        var subscriptionsCursor: Cursor? = null
        try {
            val now = System.currentTimeMillis()
            subscriptionsCursor = SubscriptionsManager.fetchSubscriptions()
            if (subscriptionsCursor != null && subscriptionsCursor.count > 0) {
                if (subscriptionsCursor.moveToFirst()) {
                    do {
                        val item = SubscriptionsManager.SubscriptionStatus()
                        item.subscriptionId =
                            subscriptionsCursor.getString(subscriptionsCursor.getColumnIndex("subscription_id"))
                        item.name =
                            subscriptionsCursor.getString(subscriptionsCursor.getColumnIndex("name"))
                        item.description =
                            subscriptionsCursor.getString(subscriptionsCursor.getColumnIndex("description"))
                        item.size =
                            subscriptionsCursor.getLong(subscriptionsCursor.getColumnIndex("size"))
                        item.price =
                            subscriptionsCursor.getString(subscriptionsCursor.getColumnIndex("price"))
                        item.priceCurrencyCode =
                            subscriptionsCursor.getString(subscriptionsCursor.getColumnIndex("price_currency_code"))
                        item.priceAmountMicros = subscriptionsCursor.getLong(
                            subscriptionsCursor.getColumnIndex(
                                "price_amount_micros"
                            )
                        )
                        item.recurrence =
                            subscriptionsCursor.getInt(subscriptionsCursor.getColumnIndex("recurrence"))
                        val expiredIndex =
                            subscriptionsCursor.getColumnIndex("active_expired")
                        // A null active_expired means the user does not own the plan; any value,
                        // even 0, marks it as owned.
                        item.expired = if (subscriptionsCursor.isNull(expiredIndex))
                            null
                        else
                            subscriptionsCursor.getLong(expiredIndex)
                        item.enabled = item.expired != null
                        item.count = 1
                        item.autoRenewing =
                            subscriptionsCursor.getInt(subscriptionsCursor.getColumnIndex("active_auto_renewing")) == 1
                        // Owned plans are split by expiry: with now = 1000 and expired = 900 the
                        // item goes to expiredSubscriptions, while expired = 1000 or later keeps
                        // it active. Plans not owned go to the monthly or annual list, and other
                        // recurrence values are dropped.
                        if (item.enabled) {
                            if (item.expired != null && item.expired!! < now) {
                                data.expiredSubscriptions.add(item)
                            } else {
                                data.activeSubscriptions.add(item)
                            }
                        } else {
                            when (item.recurrence) {
                                RECURRENCE_MONTHLY -> data.monthlySubscriptions.add(
                                    item
                                )
                                RECURRENCE_YEARLY -> data.annualSubscriptions.add(
                                    item
                                )
                            }
                        }
                    } while (subscriptionsCursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            LogUtils.logErrorWithThrowable(
                TAG,
                "fetchSubscriptions> error.",
                e
            )
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (subscriptionsCursor != null) {
                if (!subscriptionsCursor.isClosed) {
                    subscriptionsCursor.close()
                }
            }
        }
    }

    /**
     * Only types 1, 3 and 4 are used; the count just has to exceed the largest type value.
     */
    override fun getViewTypeCount(): Int {
        return 9
    }

    /**
     * Needs adapterData to be set; getCount returns 0 before that, so the list does not call this
     * early.
     */
    override fun getItemViewType(position: Int): Int {
        return adapterData!!.entries!![position].type
    }

    override fun getCount(): Int {
        return if (adapterData != null) adapterData!!.entries!!.size else 0
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Any other view type would return convertView unchanged, which may be null.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convert = convertView
        when (getItemViewType(position)) {
            ITEM_TYPE_ACTIVE -> convert = getActiveItemView(convert, position, parent)
            ITEM_TYPE_AVAILABLE -> convert = getAvailableItemView(convert, position, parent)
            ITEM_TYPE_EMPTY -> convert = getEmptyView(convert, parent)
        }

        return convert
    }

    /**
     * Guards on entries and on the chosen list return the inflated or recycled view unfilled
     * instead of throwing. This can happen when filterType changed after entries were built for
     * another list.
     */
    private fun getAvailableItemView(convertView: View?, position: Int, parent: ViewGroup): View {
        var root: View? = convertView
        if (root == null) {
            root = inflater.inflate(R.layout.item_subscription_available, parent, false)
        }
        val holder = root!!
        val data = adapterData!!

        if (data.entries!!.size <= position) {
            return holder
        }
        val entry = data.entries!![position]
        // The entry's subindex is only valid in the list that buildEntries used for the same
        // filterType.
        var items = when (filterType) {
            RECURRENCE_MONTHLY -> {
                data.monthlySubscriptions
            }
            RECURRENCE_YEARLY -> {
                data.annualSubscriptions
            }
            else -> null
        }

        if ((items == null) || (items.size <= entry.subindex)) {
            return holder
        }
        val item = items[entry.subindex]
        val titleTV = holder.findViewById<TextView>(R.id.title)
        val subtitleTV = holder.findViewById<TextView>(R.id.subtitle)
        val photoCountTV = holder.findViewById<TextView>(R.id.photo_count_txt)
        val videoCountTV = holder.findViewById<TextView>(R.id.video_count_txt)
        val container = holder.findViewById<View>(R.id.clickable_container)

        val cloudSize = java.lang.Long.valueOf(item.size!!)
        val title = formatByteCount(cloudSize, getString(R.string.label_integer_byte_count_string), 1024L, false)
        titleTV.text = title

        // The formatted size must start with an integer followed by a space. A title beginning
        // "100 " gives 100 * 500 = 50,000 photos and 100 * 40 = 4,000 videos, shown as "50.000"
        // and "4.000" after commas become dots.
        val spaceEndIndex = title.indexOf(' ')
        val gbSpace = Integer.parseInt(title.substring(0, spaceEndIndex))
        photoCountTV.text = App.getInstance().getString(
            R.string.label_subscription_photos_count,
            NumberFormat.getIntegerInstance().format((gbSpace * 500).toLong()).replace(',', '.')
        )
        videoCountTV.text = App.getInstance().getString(
            R.string.label_subscription_video_count,
            NumberFormat.getIntegerInstance().format((gbSpace * 40).toLong()).replace(',', '.')
        )

        // Falls back to the stored price text when no price can be built from micros and currency
        // code.
        var priceText = makePrice(item.priceAmountMicros, item.priceCurrencyCode)
        priceText = if (MiscUtils.isBlank(priceText)) item.price else priceText
        subtitleTV.text = priceText

        val subscriptionId = item.subscriptionId
        // subscriptionId is captured per bind, so a recycled view's listener is replaced with the
        // id of the item it now shows.
        container.setOnClickListener {
            if (itemClickListener != null && subscriptionId != null)
                itemClickListener!!.onSubscriptionSelected(subscriptionId)
        }

        return holder
    }

    /**
     * The placeholder row has no data to bind, so a recycled view is returned as is.
     */
    private fun getEmptyView(convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.item_subscriptions_empty, parent, false)
        }

        return view!!
    }

    /**
     * Fills a row from activeSubscriptions; guards mirror getAvailableItemView and return the view
     * unfilled when indexes are out of range.
     */
    private fun getActiveItemView(convertView: View?, position: Int, parent: ViewGroup): View {
        var root: View? = convertView
        if (root == null) {
            root = inflater.inflate(R.layout.item_subscription_active, parent, false)
        }
        val holder = root!!
        val data = adapterData!!
        if (data.entries!!.size <= position) {
            return holder
        }
        val entry = data.entries!![position]
        if (data.activeSubscriptions.size <= entry.subindex) {
            return holder
        }
        val item = data.activeSubscriptions[entry.subindex]
        val titleTV = holder.findViewById<TextView>(R.id.title)
        val subtitleTV = holder.findViewById<TextView>(R.id.subtitle)
        val availableTV = holder.findViewById<TextView>(R.id.status_date)
        val photoCountTV = holder.findViewById<TextView>(R.id.photo_count_txt)
        val videoCountTV = holder.findViewById<TextView>(R.id.video_count_txt)

        val cloudSize = java.lang.Long.valueOf(item.size!!)
        val title = formatByteCount(cloudSize, getString(R.string.label_integer_byte_count_string), 1024L, false)
        titleTV.text = title

        val spaceEndIndex = title.indexOf(' ')
        val gbSpace = Integer.parseInt(title.substring(0, spaceEndIndex))
        photoCountTV.text = getString(
            R.string.label_subscription_photos_count,
            NumberFormat.getIntegerInstance().format((gbSpace * 500).toLong()).replace(',', '.')
        )
        videoCountTV.text = getString(
            R.string.label_subscription_video_count,
            NumberFormat.getIntegerInstance().format((gbSpace * 40).toLong()).replace(',', '.')
        )

        // A blank stored price marks the plan as free, and only then is the micros-based price
        // skipped.
        var priceText: String?
        if (MiscUtils.isBlank(item.price)) {
            priceText = ConnectionManager.getContext().getString(R.string.l_subscriptions_itemPriceFree)
        } else {
            priceText = makePrice(item.priceAmountMicros, item.priceCurrencyCode)
            priceText = if (MiscUtils.isBlank(priceText)) item.price else priceText
        }

        subtitleTV.text = priceText

        // The status line shows the expiry date inside an auto-renewal or expiry label; a zero or
        // missing expiry hides it.
        if (item.expired != null && item.expired!! > 0) {
            val expiredDate = dateFormat.format(Date(item.expired!!))
            val status = ConnectionManager.getContext().getString(
                if (item.autoRenewing)
                    R.string.l_subscriptions_itemStatusAutoRenewal
                else
                    R.string.label_subscription_expired_status
            )
            availableTV.text = String.format(status, expiredDate)
            availableTV.setVisible(true)
        } else {
            availableTV.setVisible(false)
        }

        return holder
    }

    /**
     * Holds one snapshot of the local store's plans plus the flat entry list that the view methods
     * index into.
     */
    private inner class AdapterData {
        var soonest: SubscriptionsManager.SubscriptionStatus? = null

        /**
         * type selects the row layout. subindex points into activeSubscriptions for active rows
         * and into the monthly or annual list for available rows; empty rows leave it 0.
         */
        internal inner class Entry {
            var type: Int = 0
            var subindex: Int = 0

            constructor(type: Int) {
                this.type = type
            }

            constructor(type: Int, subindex: Int) {
                this.type = type
                this.subindex = subindex
            }
        }

        var entries: ArrayList<Entry>? = null
        val activeSubscriptions = ArrayList<SubscriptionsManager.SubscriptionStatus>()
        val monthlySubscriptions = ArrayList<SubscriptionsManager.SubscriptionStatus>()
        val annualSubscriptions = ArrayList<SubscriptionsManager.SubscriptionStatus>()
        val expiredSubscriptions = ArrayList<SubscriptionsManager.SubscriptionStatus>()

        /**
         * Parsed as entries == null || (all three lists empty), because && binds tighter than ||.
         */
        val isEmptyData: Boolean
            get() = entries == null || activeSubscriptions.size == 0 && monthlySubscriptions.size == 0 && annualSubscriptions.size == 0

        // Picks the non-renewing active subscription expiring first within 30 days,
        // otherwise the most recently expired one within the last 15 days.
        fun selectSoonest() {
            // With the notice disabled, the stored expiration time and soonest are left as they
            // were.
            if (!AppConfig.expirationNoticeEnabled) {
                return
            }

            val now = System.currentTimeMillis()
            var soonest: SubscriptionsManager.SubscriptionStatus? = null

            if (activeSubscriptions.size > 0) {
                for (item in activeSubscriptions) {
                    // Example: non-renewing plans expiring in 10 and 20 days give the 10-day one;
                    // auto-renewing plans never qualify.
                    if (!item.autoRenewing &&
                        item.expired != null &&
                        item.expired!! - now <= TimeUnit.DAYS.toMillis(30)
                    ) {
                        if (soonest == null) {
                            soonest = item
                        } else if (soonest.expired!! > item.expired!!) {
                            soonest = item
                        }
                    }
                }
            }

            // Example: plans expired 3 and 10 days ago give the 3-day one, since the later expiry
            // wins here.
            if (soonest == null) {
                if (expiredSubscriptions.size > 0) {
                    for (item in expiredSubscriptions) {
                        if (item.expired != null &&
                            now - item.expired!! <= TimeUnit.DAYS.toMillis(15)
                        ) {
                            if (soonest == null) {
                                soonest = item
                            } else if (soonest.expired!! < item.expired!!) {
                                soonest = item
                            }
                        }
                    }
                }
            }

            this.soonest = soonest

            // Stores 0 when no plan qualifies, so a stored value of 0 means nothing to warn about.
            PreferencesStore.setSubscriptionExpirationTime(if (soonest != null) soonest.expired else 0L)
        }

        /**
         * Example: with filterType monthly, one monthly active plan and two monthly offers,
         * entries become [ACTIVE 0, AVAILABLE 0, AVAILABLE 1]. Active plans with recurrence 0
         * appear under both filters.
         */
        fun buildEntries(filterType: Int) {
            entries = ArrayList()
            synchronized(entries!!) {
                for (i in activeSubscriptions.indices) {
                    val item = activeSubscriptions[i]
                    val type = item.recurrence
                    if (type == filterType || type == 0) {
                        entries!!.add(Entry(ITEM_TYPE_ACTIVE, i))
                    }
                }

                // Logs a list view event each time entries are built, so refreshes and filter
                // switches each log again.
                when (filterType) {
                    RECURRENCE_MONTHLY -> {
                        ItemListAnalytics.logViewItemList("subscriptions_monthly")
                        for (i in monthlySubscriptions.indices) {
                            entries!!.add(Entry(ITEM_TYPE_AVAILABLE, i))
                        }
                    }
                    RECURRENCE_YEARLY -> {
                        ItemListAnalytics.logViewItemList("subscriptions_annual")
                        for (i in annualSubscriptions.indices) {
                            entries!!.add(Entry(ITEM_TYPE_AVAILABLE, i))
                        }
                    }
                }

                // A single EMPTY entry keeps the list showing the placeholder row when nothing
                // else matched.
                if (entries!!.isEmpty()) {
                    entries!!.add(Entry(ITEM_TYPE_EMPTY))
                }
            }
        }
    }

    /**
     * Same as assigning itemClickListener directly.
     */
    fun setOnClickListener(itemClickListener: OnSubscriptionClickListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Returns null if either input is null, the currency has no symbol, or formatting fails;
     * callers then show the stored price text.
     */
    private fun makePrice(priceMicro: Long?, currencyCode: String?): String? {
        if (priceMicro != null && currencyCode != null) {
            try {
                val currencySymbol = MiscUtils.getCurrencySymbol(currencyCode)
                if (currencySymbol != null) {
                    // Example: 4990000 micros gives 4.99, and "#.##" turns 5000000 into "5". The
                    // English symbols keep a dot as the decimal separator whatever the device
                    // locale.
                    val priceAmount = priceMicro.toFloat() / 1000000
                    val decimalFormat =
                        DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
                    val formattedPrice = decimalFormat.format(priceAmount.toDouble())
                    return "$currencySymbol $formattedPrice"
                }
            } catch (e: Exception) {
                LogUtils.logErrorWithThrowable(TAG, "makePrice> error:", e)
            }

        }
        return null
    }

    /**
     * Needs adapterData, so it may only be called after the first reloadData swap; it switches to
     * the monthly list without reloading.
     */
    fun showActive() {
        filterType = RECURRENCE_MONTHLY
        adapterData!!.buildEntries(filterType)
        postNotifyChanged()
    }

    /**
     * Switches to the annual list on the existing data; the same precondition on adapterData
     * applies.
     */
    fun showAvailable() {
        filterType = RECURRENCE_YEARLY
        adapterData!!.buildEntries(filterType)
        postNotifyChanged()
    }
}
