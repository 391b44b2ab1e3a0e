/*
 * Keeps a local SQLite copy of the subscription catalogue and of the user's own subscriptions, and
 * connects the object's lifecycle to BillingManager2. syncSubscriptions and syncUserSubscriptions
 * each run one transaction: they mark every row synced=0, insert the incoming list with synced=1,
 * then delete rows still at 0. Prices are not part of the catalogue sync. They are carried over
 * from stored rows, and updateSubscriptionPrices fills missing ones from billing product details
 * through syncSubscriptionsPrices. The release override runs a subscription support check and
 * reports the outcome through RequestState and toasts.
 */
package com.evsatro.evsatro.subscriptions

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.evsatro.evsatro.App
import com.evsatro.evsatro.subscriptions.inappbilling.manager.BillingManager2
import com.evsatro.evsatro.tool.BaseException
import com.evsatro.evsatro.tool.RequestStateHolder
import com.evsatro.evsatro.tool.appContext
import com.evsatro.evsatro.tool.getString
import com.evsatro.evsatro.tool.LogUtils.logErrorWithThrowable
import com.evsatro.evsatro.ui.Toasts
import com.evsatro.evsatro.ui.utils.RequestState
import com.evsatro.evsatro.ui.utils.onOperationFailed
import com.evsatro.logging.Logger
import com.vestel.cloud.R
import org.json.JSONObject
import retrofit2.HttpException
import java.net.UnknownHostException

object SubscriptionsManager : RequestStateHolder() {

    private const val LOG_TAG = "SubscriptionsManager"

    /**
     * Built once, with the application context, when the object is first used; every query and
     * sync in this object goes through this one helper.
     */
    private val database: SubscriptionsDatabaseHelper = SubscriptionsDatabaseHelper(appContext)

    /**
     * Closes the database first, then logs out of billing, then drops pending callbacks in
     * SubscriptionsActivity.
     */
    override fun start() {
        closeDatabase()

        BillingManager2.logout()

        SubscriptionsActivity.clearPendingCallbacks()
    }

    /**
     * Opens SubscriptionsActivity for a result with request code 100.
     */
    override fun attach(activity: Activity) {
        activity?.let {
            val subscriptionsIntent = Intent(it, SubscriptionsActivity::class.java)
            it.startActivityForResult(subscriptionsIntent, 100)
        }
    }

    override fun stop() {
        BillingManager2.readDataFromBackend()
    }

    /**
     * The state stays ACTIVE until onRestoreResult or onRestoreError sets it back to INACTIVE, so
     * every outcome of the check clears it.
     */
    override fun release() {
        mutableState.value = RequestState.ACTIVE
        // The check runs on the io scheduler and its result is handled on the main thread, because
        // both handlers show toasts.
        BillingManager2.checkSubscriptionSupport()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                { result: Boolean -> onRestoreResult(result) },
                { error: Throwable -> onRestoreError(error) }
            )
    }

    private fun closeDatabase() {
        // Any failure while closing is logged and swallowed, so start() still goes on to the
        // billing logout.
        try {
            database.close()
        } catch (e: Throwable) {
            logErrorWithThrowable(LOG_TAG, "destroy> close db.", e)
        }
    }

    /**
     *
     * Subscriptions synchronization
     *
     */
    @JvmStatic
    fun syncSubscriptions(subscriptions: ArrayList<SubscriptionItem>): Boolean {
        // Read before the write transaction starts, so the map holds the prices stored by earlier
        // syncs; the map is empty if the read fails.
        val saved = getExistPrices("subscriptions", "subscription_id")
        val db: SQLiteDatabase
        try {
            // If the database cannot be opened, the method returns false without touching any
            // data.
            db = database.writableDatabase
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "syncSubscriptions> error", e)
            return false
        }

        try {
            db.beginTransaction()

            // One ContentValues is reused: here it marks every existing row unsynced, and inside
            // the loop it is cleared for each item.
            val values = ContentValues()
            values.put("synced", 0)
            db.update("subscriptions", values, null, null)

            for (subscription in subscriptions) {
                values.clear()

                // Incoming items carry no prices from JSON parsing, so a stored price for the same
                // subscription_id replaces the item's fields and survives the re-insert.
                val savedInfo = saved[subscription.subscriptionId]
                if (savedInfo != null) {
                    subscription.priceAmountMicros = savedInfo.priceAmountMicros
                    subscription.priceCurrencyCode = savedInfo.priceCurrencyCode
                    subscription.price = savedInfo.price
                }

                values.put("synced", 1)
                if (subscription.name != null) {
                    values.put("name", subscription.name)
                }

                if (subscription.description != null) {
                    values.put("description", subscription.description)
                }

                if (subscription.subscriptionId != null) {
                    values.put("subscription_id", subscription.subscriptionId)
                }

                if (subscription.size != null) {
                    values.put("size", subscription.size)
                }

                if (subscription.created != null) {
                    values.put("created", subscription.created)
                }

                if (subscription.updated != null) {
                    values.put("updated", subscription.updated)
                }

                if (subscription.priceAmountMicros != null) {
                    values.put("price_amount_micros", subscription.priceAmountMicros)
                }

                if (subscription.priceCurrencyCode != null) {
                    values.put("price_currency_code", subscription.priceCurrencyCode)
                }

                if (subscription.price != null) {
                    values.put("price", subscription.price)
                }

                // Always written, even when no billing_period matched; the value is then 0.
                values.put("recurrence", subscription.recurrence)

                db.insert("subscriptions", null, values)
            }

            // Only rows not re-inserted in this run still have synced=0. For example, a stored row
            // for an id that is missing from the new list is removed here.
            db.delete("subscriptions", "synced=0", null)

            db.setTransactionSuccessful()
            // Ending the transaction after setTransactionSuccessful commits it; the endTransaction
            // calls in the catch blocks run without that mark and so roll back.
            db.endTransaction()
            return true
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "syncSubscriptions> error", e)
            db.endTransaction()
        } catch (t: Throwable) {
            db.endTransaction()
            throw t
        }
        return false
    }

    /**
     *
     * User Subscriptions synchronization
     *
     */
    @JvmStatic
    fun syncUserSubscriptions(subscriptions: ArrayList<UserSubscriptionItem>): Boolean {
        // Maps subscription_id to the stored auto_renewing flag so that an update without that
        // flag does not reset it.
        val saved = getUserSubscriptionsSavedData()
        val db: SQLiteDatabase
        try {
            db = database.writableDatabase
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "syncUserSubscriptions> error", e)
            return false
        }

        try {
            db.beginTransaction()

            val values = ContentValues()
            values.put("synced", 0)
            db.update("user_subscriptions", values, null, null)

            for (subscription in subscriptions) {
                values.clear()

                values.put("synced", 1)

                val old = saved[subscription.subscriptionId]

                // If autoRenewal was received, it wins. If not, the stored flag is used. If
                // neither exists, the default false stays. For example, null received with a
                // stored 1 gives true.
                val isAutoRenewing = subscription.autoRenewal
                // without a received value the stored one is kept
                if (isAutoRenewing != null)
                    subscription.autoRenewing = isAutoRenewing
                else if (old != null)
                    subscription.autoRenewing = old.autoRenewing

                if (subscription.subscriptionId != null) {
                    values.put("subscription_id", subscription.subscriptionId)
                }

                if (subscription.created != null) {
                    values.put("created", subscription.created)
                }

                if (subscription.updated != null) {
                    values.put("updated", subscription.updated)
                }

                if (subscription.expired != null) {
                    values.put("expired", subscription.expired)
                }

                // SQLite has no boolean type, so the flag is stored as 1 or 0, the same encoding
                // getUserSubscriptionsSavedData reads back.
                values.put("auto_renewing", if (subscription.autoRenewing) 1 else 0)

                db.insert("user_subscriptions", null, values)
            }

            db.delete("user_subscriptions", "synced=0", null)

            db.setTransactionSuccessful()
            db.endTransaction()
            return true
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "syncUserSubscriptions> error", e)
            db.endTransaction()
        } catch (t: Throwable) {
            db.endTransaction()
            throw t
        }
        return false
    }

    /**
     *
     * Fetch Subscriptions
     *
     */
    @JvmStatic
    fun fetchSubscriptions(): Cursor? {
        // Returns null if opening or querying fails; on success the caller owns the cursor and
        // must close it.
        val db: SQLiteDatabase
        var c: Cursor? = null
        try {
            db = database.readableDatabase

            // build query
            val sql = StringBuilder()
                .append("SELECT s.subscription_id, s.name, s.description, s.size, s.price, s.price_amount_micros, s.price_currency_code, s.recurrence, ")
                .append("u.expired AS ").append("active_expired")
                .append(", u.auto_renewing AS ").append("active_auto_renewing")
                .append(" FROM subscriptions AS s ")
                .append("LEFT JOIN  user_subscriptions AS u ON s.subscription_id=u.subscription_id")
                .append(" ORDER BY ")
                .append("CASE WHEN ").append("active_expired")
                .append(" NOTNULL THEN 1 ELSE 0 END DESC")
                .toString()

            c = db.rawQuery(sql, null)
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "fetchSubscriptions> error", e)
        }
        return c
    }

    /**
     *
     * Fetch Subscriptions with unknown prices
     *
     */
    @JvmStatic
    fun getSubscriptionsWithUnknownPrice(): ArrayList<SubscriptionInfo> {
        val db: SQLiteDatabase
        var c: Cursor? = null
        val result = ArrayList<SubscriptionInfo>()
        try {
            db = database.readableDatabase

            // Selects rows whose price column is NULL, which is the queue updateSubscriptionPrices
            // works through.
            c = db.query(
                    "subscriptions",
                    arrayOf("subscription_id", "price"),
                    "price ISNULL",
                    null, null, null, null
            )

            // The loop body runs only when the cursor has at least one row; otherwise the empty
            // list is returned.
            if (c != null && !c.isClosed && c.count > 0 && c.moveToFirst())
                do {
                    val info = SubscriptionInfo()
                    info.subscriptionId = c.getString(0)
                    result.add(info)
                } while (c.moveToNext())
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "getSubscriptionsWithUnknownPrice> error", e)
        } finally {
            // The cursor is closed on every path, including after an exception.
            c?.let { if (!it.isClosed) it.close() }
        }
        return result
    }

    /**
     *
     * Sync Subscriptions prices
     *
     */
    @JvmStatic
    fun syncSubscriptionsPrices(data: ArrayList<SubscriptionInfo>?): Boolean {
        val result = false
        // A null or empty list returns false before the database is opened, so nothing is written.
        if (data == null || data.size == 0) return result
        val db: SQLiteDatabase
        try {
            db = database.writableDatabase
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "syncSubscriptionsPrices> error", e)
            return result
        }

        try {
            db.beginTransaction()

            val values = ContentValues()
            for (subscription in data) {
                values.clear()
                // Only non-null price fields are set, so a null field leaves the stored column
                // unchanged. An entry with all three fields null leaves the values empty;
                // Android's update rejects that, and the catch below then rolls back the whole
                // batch.
                if (subscription.priceAmountMicros != null)
                    values.put("price_amount_micros", subscription.priceAmountMicros)

                if (subscription.priceCurrencyCode != null)
                    values.put("price_currency_code", subscription.priceCurrencyCode)

                if (subscription.price != null)
                    values.put("price", subscription.price)

                // toString() turns a null id into the text "null", which matches no row, so that
                // entry updates nothing.
                db.update("subscriptions", values, "subscription_id=?", arrayOf(subscription.subscriptionId.toString()))
            }

            db.setTransactionSuccessful()
            db.endTransaction()
            return true
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "syncSubscriptionsPrices> error", e)
            db.endTransaction()
        } catch (t: Throwable) {
            db.endTransaction()
            throw t
        }

        return result
    }

    /**
     * The table and id column are parameters, but the three price columns are fixed, so the table
     * must have them. The map is keyed by id, and a repeated id keeps the last row read.
     */
    private fun getExistPrices(tableName: String, idFieldName: String): HashMap<String?, SubscriptionInfo> {
        val result = HashMap<String?, SubscriptionInfo>()
        val db: SQLiteDatabase
        var c: Cursor? = null
        try {
            db = database.readableDatabase

            c = db.query(
                tableName,
                arrayOf(
                    idFieldName,
                    "price_amount_micros",
                    "price_currency_code",
                    "price"
                ),
                null, null, null, null, null
            )

            // An empty table or failed move returns the empty map early; the finally block still
            // closes the cursor.
            if (c == null || c.isClosed || c.count == 0 || !c.moveToFirst())
                return result

            do {
                val info = SubscriptionInfo()
                info.subscriptionId = c.getString(0)
                // isNull checks keep SQL NULL as Kotlin null rather than getLong's 0, which
                // matters because 0 would no longer look like an unknown price.
                info.priceAmountMicros = if (c.isNull(1)) null else c.getLong(1)
                info.priceCurrencyCode = if (c.isNull(2)) null else c.getString(2)
                info.price = if (c.isNull(3)) null else c.getString(3)
                result[info.subscriptionId] = info
            } while (c.moveToNext())
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "getExistPrices> error", e)
        } finally {
            c?.let { if (!it.isClosed) it.close() }
        }
        return result
    }

    /**
     * Only the auto_renewing flag is loaded, because it is the only stored value
     * syncUserSubscriptions carries over.
     */
    private fun getUserSubscriptionsSavedData(): HashMap<String?, SubscriptionInfo> {
        val result = HashMap<String?, SubscriptionInfo>()
        val db: SQLiteDatabase
        var c: Cursor? = null
        try {
            db = database.readableDatabase

            c = db.query(
                "user_subscriptions",
                arrayOf("subscription_id", "auto_renewing"),
                null, null, null, null, null
            )

            if (c != null && !c.isClosed && c.count > 0 && c.moveToFirst())
                do {
                    val info = SubscriptionInfo()
                    info.subscriptionId = c.getString(0)
                    info.autoRenewing = c.getInt(1) == 1 // 0 - false; 1 - true
                    result[info.subscriptionId] = info
                } while (c.moveToNext())
        } catch (e: Exception) {
            logErrorWithThrowable(LOG_TAG, "getUserSubscriptionsSavedData> error", e)
        } finally {
            c?.let { if (!it.isClosed) it.close() }
        }
        return result
    }

    /**
     *
     * Subscription restore result
     *
     */
    private fun onRestoreResult(result: Boolean) {
        // Cleared before the toast so the request state is no longer active whatever happens while
        // the message is shown.
        mutableState.value = RequestState.INACTIVE
        // true shows the restore-success message; false shows the no-purchases message.
        if (result)
            Toasts.showSuccess(
                App.getInstance().currentActivity as Activity,
                getString(R.string.inapp_message_purchaseRestore_success)
            )
        else
            Toasts.showError(
                App.getInstance().currentActivity as Activity,
                getString(R.string.inapp_message_purchaseRestore_noPurchases)
            )

        Logger.getDefaultLogger().info(LOG_TAG, "Purchases restored successfully: $result")
    }

    private fun onRestoreError(error: Throwable) {
        mutableState.value = RequestState.INACTIVE
        // Order matters: a missing host means no network and gets the offline toast. HTTP 422 gets
        // the restore-not-required message. Only other errors are passed to onOperationFailed. All
        // three cases are logged below.
        if (error is UnknownHostException) {
            Toasts.showOfflineError(App.getInstance().currentActivity as Activity)
        } else if (error is HttpException && error.code() == 422) {
            Toasts.showError(
                App.getInstance().currentActivity as Activity,
                getString(R.string.l_common_restoreNotRequired)
            )
        } else {
            App.getInstance().onOperationFailed(error, "restoreProducts")

            Toasts.showError(
                App.getInstance().currentActivity as Activity,
                getString(R.string.inapp_message_purchaseRestore_error)
            )
        }
        Logger.getDefaultLogger().error(LOG_TAG, "Error restoring purchases", error)
    }

    /**
     *
     * Update Subscription prices
     *
     */
    @JvmStatic
    fun updateSubscriptionPrices() {
        // queue with subscriptions with unknown price,
        // if present - queries to google play to take it
        val savedSubscriptionsForUpdate = getSubscriptionsWithUnknownPrice()

        val updatedSubscriptions = ArrayList<SubscriptionInfo>()
        val ids = ArrayList<String>()
        for (subscription in savedSubscriptionsForUpdate) {
            val id = subscription.subscriptionId
            // Blank or null ids are skipped so they are not sent to the billing query.
            if (!id.isNullOrBlank())
                ids.add(id!!)
        }

        // The callback fills updatedSubscriptions. The list is written to the database below only
        // if it is non-empty when checked after this call.
        BillingManager2.queryProductDetails(ids, "subs") { products ->
            if (products != null)
                for (product in products) {
                    // Products are matched back to saved entries by sku. A returned product whose
                    // sku matches no saved entry makes the !! throw.
                    val subscriptionForUpdate = savedSubscriptionsForUpdate.firstOrNull {
                        it.subscriptionId == product.sku
                    }!!
                    subscriptionForUpdate.price = product.price
                    subscriptionForUpdate.priceAmountMicros = product.priceAmountMicros
                    subscriptionForUpdate.priceCurrencyCode = product.priceCurrencyCode
                    updatedSubscriptions.add(subscriptionForUpdate)
                }
        }

        // With an empty list nothing is written.
        if (updatedSubscriptions.isNotEmpty())
            syncSubscriptionsPrices(updatedSubscriptions)
    }

    /**
     *
     * Data models
     *
     */
    open class SubscriptionInfo {

        @JvmField
        var subscriptionId: String? = null
        @JvmField
        var name: String? = null
        @JvmField
        var description: String? = null
        @JvmField
        var size: Long? = null
        /**
         * The setter is private, so these two are set only by parse.
         */
        var created: Long? = null
            private set
        var updated: Long? = null
            private set
        @JvmField
        var expired: Long? = null
        @JvmField
        var priceAmountMicros: Long? = null
        @JvmField
        var priceCurrencyCode: String? = null
        @JvmField
        var price: String? = null
        /**
         * 0 when no billing period is known, 1 for monthly, 2 for yearly; set by
         * SubscriptionItem.parse.
         */
        @JvmField
        var recurrence = 0
        @JvmField
        var autoRenewing = false

        /**
         * Only name, description and the four numeric fields are read here. Subclasses add
         * subscription_id, and prices are never read from JSON.
         */
        protected open fun parse(data: JSONObject) {
            this.name = data.optString("name", null)
            this.description = data.optString("description", null)

            // size goes through the same reader as the timestamps: it is null when the key is
            // absent or JSON null, otherwise optLong's value.
            this.size = readTimestamp(data, "size")
            this.created = readTimestamp(data, "created")
            this.updated = readTimestamp(data, "updated")
            this.expired = readTimestamp(data, "expired")
        }

        /**
         * Checking has and isNull first keeps a missing value as null; optLong alone would give 0.
         */
        private fun readTimestamp(data: JSONObject?, key: String?): Long? {
            return when {
                data != null && key != null && data.has(key) && !data.isNull(key) -> data.optLong(key)
                else -> null
            }
        }
    }

    class SubscriptionStatus: SubscriptionInfo() {
        @JvmField
        var enabled = false
        @JvmField
        var count = 0
    }

    class SubscriptionItem(data: JSONObject): SubscriptionInfo() {
        /**
         * Parsing in init fills the object at construction. It calls this class's override, which
         * calls super.parse first.
         */
        init {
            parse(data)
        }

        override fun parse(data: JSONObject) {
            super.parse(data)
            subscriptionId = data.optString("subscription_id", null)
            val billingPeriod: String? = data.optString("billing_period", null)
            // The comparison ignores case, so "MONTHLY" also gives 1. Any other text leaves
            // recurrence at 0.
            if (billingPeriod != null) {
                if (billingPeriod.equals("monthly", ignoreCase = true))
                    recurrence = 1
                else if (billingPeriod.equals("yearly", ignoreCase = true))
                    recurrence = 2
            }
        }
    }

    /**
     * autoRenewal is not read by parse here; it stays null unless set from outside, and
     * syncUserSubscriptions then keeps the stored flag.
     */
    class UserSubscriptionItem(data: JSONObject): SubscriptionInfo() {

        @JvmField
        var autoRenewal: Boolean? = null

        init {
            parse(data)
        }

        override fun parse(data: JSONObject) {
            super.parse(data)
            subscriptionId = data.optString("subscription_id", null)
        }
    }

    /**
     * Carries a details message to BaseException.
     */
    class SubscriptionAtAnotherUserException(details: String) : BaseException(details)
}
