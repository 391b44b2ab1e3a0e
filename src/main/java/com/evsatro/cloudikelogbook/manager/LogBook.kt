/*
 * Records logbook events in one on-disk Realm database and hands out a process-wide instance.
 * Every write method opens a Realm through openRealm, whose configuration is built once and
 * cached, then writes inside a transaction and closes the Realm when the use block ends. An event
 * is stored as a CoreEventModel holding type, timestamp and read flag, plus a row that links to
 * it: a MessageEventModel for member changes, or a CoreEventLinkModel for enable events. The clear
 * methods delete both rows of a pair, and logout deletes every object. The companion's init must
 * run before getInstance.
 */
package com.evsatro.cloudikelogbook.manager

import android.content.Context
import com.evsatro.cloudikelogbook.dto.BaseEventDto
import com.evsatro.cloudikelogbook.entity.CoreEventLinkModel
import com.evsatro.cloudikelogbook.entity.CoreEventModel
import com.evsatro.cloudikelogbook.entity.MessageEventModel
import com.evsatro.cloudikelogbook.realm.LogbookMigration
import com.evsatro.cloudikelogbook.realm.LogbookRealmModule
import com.evsatro.cloudikelogbook.timeline.StorageLowObservable
import com.evsatro.cloudikelogbook.timeline.SubscriptionExpiringSource
import com.evsatro.cloudikelogbook.timeline.TimelineObservable
import com.evsatro.logging.Logger
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.UUID

public class LogBook {
    val eventListObservable: io.reactivex.Observable<List<BaseEventDto>> = io.reactivex.Observable.create(TimelineObservable())
    private val eventListSubject: io.reactivex.subjects.BehaviorSubject<List<BaseEventDto>> = io.reactivex.subjects.BehaviorSubject.create()

    private val storageLowObservable: io.reactivex.Observable<Boolean> = io.reactivex.Observable.create(StorageLowObservable())
    private val storageLowSubject: io.reactivex.subjects.BehaviorSubject<Boolean> = io.reactivex.subjects.BehaviorSubject.create()

    private val subscriptionExpiringObservable: io.reactivex.Observable<Boolean> = io.reactivex.Observable.create(SubscriptionExpiringSource())
    private val subscriptionExpiringSubject: io.reactivex.subjects.BehaviorSubject<Boolean> = io.reactivex.subjects.BehaviorSubject.create()

    /**
     * Null until the first getRealmConfiguration call, then reused for every later openRealm.
     */
    private var realmConfiguration: RealmConfiguration? = null

    /**
     * Each call returns a new Realm instance that the caller must close, as every method here does
     * with use.
     */
    fun openRealm(): Realm {
        return Realm.getInstance(getRealmConfiguration())!!
    }

    /**
     * Synchronized so two threads cannot both probe the file and build separate configurations at
     * the same time.
     */
    @Synchronized
    private fun getRealmConfiguration(): RealmConfiguration {
        if (realmConfiguration == null) {
            // A bare configuration with only the file name lets the stored schema version be read
            // through DynamicRealm without schema validation or migration running.
            val oldDynamicRealm =
                DynamicRealm.getInstance(RealmConfiguration.Builder().name("evsatro_logbook.realm").build())
            val oldVersion: Long = oldDynamicRealm.version
            // Closed before the typed configuration below opens the same file with different
            // settings.
            oldDynamicRealm.close()

            Logger.getDefaultLogger().info("LbManager", "Database old schema version $oldVersion; new version ${LogbookMigration.VERSION}")

            // Same file name as the probe, so the version just read belongs to this database.
            // Example: a stored version of 2 gets LogbookMigration, and Realm calls migrate(realm,
            // 2, 4) on the first open.
            val realmConfigurationBuilder =
                RealmConfiguration.Builder()
                    .name("evsatro_logbook.realm")
                    .schemaVersion(LogbookMigration.VERSION)
                    .modules(LogbookRealmModule())
                    .allowWritesOnUiThread(true)
                    .allowQueriesOnUiThread(true)

            // A database without a stored schema version needs no migration
            realmConfiguration = if (oldVersion <= 0)
                realmConfigurationBuilder.build()
            else realmConfigurationBuilder
                .migration(LogbookMigration())
                .build()

        }
        return realmConfiguration!!
    }

    /**
     * Empties every class in the schema in one transaction; the cached configuration and the file
     * stay in place.
     */
    fun logout() {
        Logger.getDefaultLogger().info("LbManager", "Handling logout")

        openRealm().use { realm ->
            realm.executeTransaction { realm -> realm.deleteAll() }
        }

        Logger.getDefaultLogger().info("LbManager", "Logged out")
    }

    /**
     * The core event is copied first because copyToRealm returns the managed copy, and only that
     * copy can be set as the message's coreEvent link. A timestamp of 0 becomes the current time.
     */
    fun logMemberLeft(memberId: String, timestamp: Long, message: String) {
        openRealm().use { realm ->
            realm.executeTransaction { realm ->

                val coreEventModel = realm.copyToRealm(createCoreEvent(CoreEventModel.Type.FAMILY_MEMBER_LEFT, timestamp, true))


                val messageEventModel = MessageEventModel()
                // A fresh random id for each message row, so logging the same member twice creates
                // two separate events.
                messageEventModel.eventId = UUID.randomUUID().toString()
                messageEventModel.coreEvent = coreEventModel
                messageEventModel.extra = memberId
                messageEventModel.message = message

                realm.copyToRealm(messageEventModel)
            }
        }
    }

    /**
     * Same steps as logMemberLeft; only the core event type differs.
     */
    fun logMemberJoined(memberId: String, timestamp: Long, message: String) {
        openRealm().use { realm ->
            realm.executeTransaction { realm ->

                val coreEventModel = realm.copyToRealm(createCoreEvent(CoreEventModel.Type.FAMILY_MEMBER_JOINED, timestamp, true))


                val messageEventModel = MessageEventModel()
                messageEventModel.eventId = UUID.randomUUID().toString()
                messageEventModel.coreEvent = coreEventModel
                messageEventModel.extra = memberId
                messageEventModel.message = message

                realm.copyToRealm(messageEventModel)
            }
        }
    }

    /**
     * The existence check runs before the transaction. When any ENABLE_CONTACTS link exists,
     * nothing is written, so repeated calls keep the first timestamp until clearContactsEvents
     * runs.
     */
    fun logContactsEnabled(timestamp: Long) {
        openRealm().use { realm ->
            val enableBackupEvent = realm.where(CoreEventLinkModel::class.java)
                .equalTo("coreEvent.type", CoreEventModel.Type.ENABLE_CONTACTS.key).findFirst()

            if (enableBackupEvent == null) {
                realm.executeTransaction { realm ->

                    val coreEventModel = realm.copyToRealm(createCoreEvent(CoreEventModel.Type.ENABLE_CONTACTS, timestamp, true))

                    val enableContactsEventModel = CoreEventLinkModel()
                    enableContactsEventModel.eventId = UUID.randomUUID().toString()
                    enableContactsEventModel.coreEvent = coreEventModel

                    realm.copyToRealm(enableContactsEventModel)
                }
            }
        }
    }

    /**
     * Same pattern as logContactsEnabled, applied to the ENABLE_AUTOUPLOAD type.
     */
    fun logAutoUploadEnabled(timestamp: Long) {
        openRealm().use { realm ->

            val enableBackupEvent = realm.where(CoreEventLinkModel::class.java)
                .equalTo("coreEvent.type", CoreEventModel.Type.ENABLE_AUTOUPLOAD.key).findFirst()

            if (enableBackupEvent == null) {
                realm.executeTransaction { realm ->
                    val coreEventModel = realm.copyToRealm(createCoreEvent(CoreEventModel.Type.ENABLE_AUTOUPLOAD, timestamp, true))

                    val enableAutoUploadEventModel = CoreEventLinkModel()
                    enableAutoUploadEventModel.eventId = UUID.randomUUID().toString()
                    enableAutoUploadEventModel.coreEvent = coreEventModel

                    realm.copyToRealm(enableAutoUploadEventModel)
                }
            }
        }
    }

    /**
     * Removes every ENABLE_AUTOUPLOAD link together with its core event in one transaction, so a
     * later logAutoUploadEnabled writes again.
     */
    fun clearAutoUploadEvents() {
        openRealm().use { realm ->
            realm.executeTransaction { realm ->
                val results = realm.where(CoreEventLinkModel::class.java)
                    .equalTo("coreEvent.type", CoreEventModel.Type.ENABLE_AUTOUPLOAD.key).findAll()

                for (result in results) {
                    result?.let {
                        // The core event is reached through the link, so it must be deleted while
                        // the link is still valid. Deleting the link first would leave it
                        // unreadable.
                        it.coreEvent.deleteFromRealm()
                        it.deleteFromRealm()
                    }
                }
            }
        }
    }

    /**
     * Same as clearAutoUploadEvents, but for ENABLE_CONTACTS rows.
     */
    fun clearContactsEvents() {
        openRealm().use { realm ->
            realm.executeTransaction { realm ->
                val results = realm.where(CoreEventLinkModel::class.java)
                    .equalTo("coreEvent.type", CoreEventModel.Type.ENABLE_CONTACTS.key).findAll()

                for (result in results) {
                    result?.let {
                        it.coreEvent.deleteFromRealm()
                        it.deleteFromRealm()
                    }
                }
            }
        }
    }

    /**
     * Returns an unmanaged object that callers pass to copyToRealm. A timestamp of 0 is replaced
     * by System.currentTimeMillis(); any other value is stored unchanged.
     */
    private fun createCoreEvent(type: CoreEventModel.Type, timestamp: Long, read: Boolean): CoreEventModel {
        val coreEventModel = CoreEventModel()
        coreEventModel.id = UUID.randomUUID().toString()
        coreEventModel.type = type.key
        coreEventModel.timestamp = if (timestamp == 0L) System.currentTimeMillis() else timestamp
        coreEventModel.isRead = read
        return  coreEventModel
    }

    companion object {
        /**
         * False until init runs; isEnabled reports this flag.
         */
        private var enabled = false
        /**
         * lateinit, so calling getInstance before init throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instanceObj: LogBook

        @JvmStatic
        fun isEnabled(): Boolean {
            return enabled
        }

        @JvmStatic
        fun getInstance(): LogBook {
            return instanceObj
        }

        @JvmStatic
        fun init(context: Context) {
            // Each call replaces the instance, together with its cached configuration.
            instanceObj = LogBook()
            enabled = true
        }
    }

    enum class AlbumInstanceUuid(val value: String) {
        PERSONAL("personal"),
        FAMILY("family")
    }
}
