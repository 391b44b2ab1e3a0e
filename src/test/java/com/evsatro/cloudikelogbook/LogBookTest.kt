/*
 * Tests the event log book by writing events through LogBook, or rows straight into its Realm, and
 * reading them back through the timeline, storage-low and subscription-expiring sources, each
 * wrapped with Observable.create and test(). setUp initializes Logger, Realm and LogBook in that
 * order, then logs out so each test starts with an empty book. tearDown resets Logger's static
 * fields through reflection. The assertions read values().last() right after each write, so they
 * rely on the sources having emitted by then.
 */
package com.evsatro.cloudikelogbook

import com.evsatro.cloudikelogbook.dto.BaseEventDto
import com.evsatro.cloudikelogbook.dto.LongIdEvent
import com.evsatro.cloudikelogbook.dto.MessageEvent
import com.evsatro.cloudikelogbook.dto.PhotoCountEvent
import com.evsatro.cloudikelogbook.dto.TypedEvent
import com.evsatro.cloudikelogbook.entity.CoreEventModel
import com.evsatro.cloudikelogbook.entity.PhotoItemModel
import com.evsatro.cloudikelogbook.manager.LogBook
import com.evsatro.cloudikelogbook.timeline.StorageLowObservable
import com.evsatro.cloudikelogbook.timeline.SubscriptionExpiringSource
import com.evsatro.cloudikelogbook.timeline.TimelineObservable
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogBookTest {

    private lateinit var book: LogBook

    @Before
    fun setUp() {
        // The order App.initComponents uses.
        val app = RuntimeEnvironment.getApplication()
        // Logger first, then Realm, then LogBook, which works on a Realm.
        Logger.init(app, null)
        Realm.init(app)
        LogBook.init(app)
        book = LogBook.getInstance()
        // logout empties the book, so events stored by an earlier test do not show up here.
        book.logout()
    }

    /** Logger keeps its first init for the JVM; undo it so later tests start from a fresh one. */
    @After
    fun tearDown() {
        for (name in listOf("initialized", "loggers", "appContext")) {
            Logger::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "initialized") false else null)
        }
    }

    @Test
    fun loggedEventsComeBackNewestFirstByDay() {
        // Subscribed before any write, so every later change arrives as a new full list in
        // values().
        val timeline = Observable.create(TimelineObservable()).test()
        val now = System.currentTimeMillis()
        // Three events a few milliseconds apart and one a full day earlier, so the expected
        // listing has two day groups, each headed by its own LongIdEvent.
        book.logAutoUploadEnabled(now - 3)
        book.logMemberJoined("m1", now - 2, "Ann joined")
        book.logContactsEnabled(now - 1)
        book.logMemberLeft("m2", now - 86_400_000, "Bob left")
        // Only the first enable event of a kind is kept.
        book.logAutoUploadEnabled(now)

        var events = timeline.values().last()
        assertEquals(listOf(LongIdEvent::class.java, TypedEvent::class.java, MessageEvent::class.java,
            TypedEvent::class.java, LongIdEvent::class.java, MessageEvent::class.java), events.map { it.javaClass })
        // Without the LongIdEvent headers the ages come out as 1, 2, 3 ms, then one day: contacts
        // enabled, member joined, auto-upload enabled, member left, newest first.
        assertEquals(listOf(1L, 2L, 3L, 86_400_000L), events.filter { it !is LongIdEvent }
            .map { now - it.getTimestamp() })

        // Removes the one kept auto-upload event, so the listing drops from 6 to 5 entries and the
        // stored rows from 4 to 3.
        book.clearAutoUploadEvents()
        events = timeline.values().last()
        assertEquals(5, events.size)
        // use closes the Realm opened only for this count.
        book.openRealm().use { assertEquals(3, it.where(CoreEventModel::class.java).count()) }
        timeline.dispose()
    }

    /**
     * Writes a core event whose id is the type followed by the time, for example
     * STORAGE_SPACE_LOW1 with the default at of 1. With an album, it also writes a linked photo
     * item filed under album.value.
     */
    private fun store(type: CoreEventModel.Type, at: Long = 1, album: LogBook.AlbumInstanceUuid? = null) =
        book.openRealm().use { realm ->
            realm.executeTransaction {
                val event = it.copyToRealm(CoreEventModel().apply { id = "$type$at"; this.type = type.key; timestamp = at })
                if (album != null) it.copyToRealm(PhotoItemModel().apply {
                    eventId = "p$at"; coreEvent = event; itemId = "i$at"; albumsInstanceUuid = album.value
                })
            }
        }

    @Test
    fun photoUploadsOfADayMakeOneSummaryAtTheNewest() {
        val timeline = Observable.create(TimelineObservable()).test()
        val now = System.currentTimeMillis()
        store(CoreEventModel.Type.LOCAL_PHOTO_UPLOADED_PERSONAL, now - 3)
        store(CoreEventModel.Type.LOCAL_VIDEO_UPLOADED_PERSONAL, now - 1, LogBook.AlbumInstanceUuid.PERSONAL)
        store(CoreEventModel.Type.LOCAL_PHOTO_UPLOADED_PERSONAL, now - 2, LogBook.AlbumInstanceUuid.PERSONAL)
        // A family upload whose item is filed under the personal album makes no family summary.
        store(CoreEventModel.Type.LOCAL_PHOTO_UPLOADED_FAMILY, now - 4, LogBook.AlbumInstanceUuid.PERSONAL)

        val events = timeline.values().last()
        // The three personal uploads make one summary after the day header, and the family upload
        // adds nothing.
        assertEquals(listOf(LongIdEvent::class.java, PhotoCountEvent::class.java), events.map { it.javaClass })
        // The summary takes the time of the newest personal upload, now - 1, not the oldest one at
        // now - 3.
        assertEquals(now - 1, events[1].getTimestamp())
        timeline.dispose()
    }

    @Test
    fun storageLowAndSubscriptionExpiringFollowTheirEvents() {
        val storageLow = Observable.create(StorageLowObservable()).test()
        val expiring = Observable.create(SubscriptionExpiringSource()).test()
        // Both sources emit false on subscription, before any event is stored.
        assertEquals(listOf(false), storageLow.values())
        assertEquals(listOf(false), expiring.values())

        store(CoreEventModel.Type.STORAGE_SPACE_LOW)
        assertEquals(true, storageLow.values().last())
        assertEquals(false, expiring.values().last())

        store(CoreEventModel.Type.SUBSCRIPTION_EXPIRING)
        assertEquals(true, expiring.values().last())
        storageLow.dispose()
        expiring.dispose()
    }

    @Test
    fun logoutClearsTheBook() {
        book.logContactsEnabled(0)
        book.logMemberLeft("m2", 0, "Bob left")
        val timeline = Observable.create(TimelineObservable()).test()
        // Two events logged at time 0 plus one day header make 3 entries.
        assertEquals(3, timeline.values().last().size)

        book.logout()
        assertEquals(emptyList<BaseEventDto>(), timeline.values().last())
        // The enable event may be logged again once the book is cleared.
        book.logContactsEnabled(0)
        // After logout the enable event is stored again: one header plus the event.
        assertEquals(2, timeline.values().last().size)
        timeline.dispose()
    }
}
