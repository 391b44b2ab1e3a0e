/*
 * Turns the stored event log into a stream of timeline lists covering today and the 29 days before
 * it. Subscribing opens a Realm, loads all core events as live results, and emits a freshly built
 * timeline once and again on each change. Building walks day offsets 0 to 29. Each collector
 * narrows the loaded events to one type and day window through queryByType or queryByTypes and
 * dayRange, then joins them to their detail model through the shared realm field. Days without
 * events are left out; each remaining day gets a header followed by its events.
 */
package com.evsatro.cloudikelogbook.timeline

import com.evsatro.cloudikelogbook.dto.AlbumEvent
import com.evsatro.cloudikelogbook.dto.AlbumMessageEvent
import com.evsatro.cloudikelogbook.dto.BaseEventDto
import com.evsatro.cloudikelogbook.dto.ContactsBackupCompletedEvent
import com.evsatro.cloudikelogbook.dto.CountEvent
import com.evsatro.cloudikelogbook.dto.FamilyEvent
import com.evsatro.cloudikelogbook.dto.LongIdEvent
import com.evsatro.cloudikelogbook.dto.MessageEvent
import com.evsatro.cloudikelogbook.dto.MultiIdMessageEvent
import com.evsatro.cloudikelogbook.dto.PhotoCountEvent
import com.evsatro.cloudikelogbook.dto.TypedEvent
import com.evsatro.cloudikelogbook.entity.AlbumEventModel
import com.evsatro.cloudikelogbook.entity.AlbumMessageModel
import com.evsatro.cloudikelogbook.entity.ContactsBackupCompletedEventModel
import com.evsatro.cloudikelogbook.entity.CountModel
import com.evsatro.cloudikelogbook.entity.CoreEventModel
import com.evsatro.cloudikelogbook.entity.FamilyModel
import com.evsatro.cloudikelogbook.entity.IdsMessageModel
import com.evsatro.cloudikelogbook.entity.MessageEventModel
import com.evsatro.cloudikelogbook.entity.PhotoItemModel
import com.evsatro.cloudikelogbook.manager.LogBook
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.util.Calendar
import java.util.Date

class TimelineObservable : ObservableOnSubscribe<List<BaseEventDto>> {

    /**
     * These fields are lateinit and are only assigned in subscribe, so buildTimeline and the
     * collectors that read realm must not run before it; a later subscribe call replaces both.
     */
    private lateinit var realm: Realm
    private lateinit var results: RealmResults<CoreEventModel>

    override fun subscribe(emitter: ObservableEmitter<List<BaseEventDto>>) {

        // The listener receives the same live results that were registered, so each rebuild reads
        // current data. On any change the whole 30-day timeline is rebuilt rather than patched.
        val listener = RealmChangeListener<RealmResults<CoreEventModel>> { originEvents ->
            emitter.onNext(buildTimeline(originEvents))
        }

        realm = LogBook.getInstance().openRealm()
        results = realm.where(CoreEventModel::class.java).findAll()
        results.addChangeListener(listener)

        // The first emission gives subscribers a timeline before any change happens; it is skipped
        // when the emitter is already disposed.
        if (!emitter.isDisposed) {
            emitter.onNext(buildTimeline(results))
        }

        // Runs on dispose. The listener is removed before the Realm is closed, because the results
        // belong to that Realm.
        emitter.setCancellable {

            results.removeChangeListener(listener)
            realm.close()
        }
    }

    private fun buildTimeline(originEvents: RealmResults<CoreEventModel>): List<BaseEventDto> {

        val timeline = mutableListOf<BaseEventDto>()
        // now is read once per build, so all 30 day windows, including today's open-ended one, are
        // cut from the same instant.
        val now = System.currentTimeMillis()

        // Offset 0 is today and higher offsets go further back, so days appear newest first in the
        // timeline.
        for (day in 0..29) {

            // The order of the collectors here does not set display order, because the day's list
            // is sorted by timestamp before it is appended.
            val events = mutableListOf<BaseEventDto>().apply {
                addAll(collectDay(day, now, originEvents))
                addAll(collectAlbumCreated(day, now, originEvents))
                addAll(collectFamilyCreated(day, now, originEvents))
                addAll(collectContactsBackupCompleted(day, now, originEvents))

                addAll(collectCleanedFiles(day, now, originEvents))
                addAll(collectFamilyAlbumDeleted(day, now, originEvents))
                addAll(collectMemberLeft(day, now, originEvents))
                addAll(collectMemberJoined(day, now, originEvents))
                addAll(collectFamilyPhotosUploaded(day, now, originEvents))

                addAll(collectAutoUploadEnabled(day, now, originEvents))
                addAll(collectContactsEnabled(day, now, originEvents))
            }

            // A header is added only for days that have events. Its timestamp is the window end:
            // now for today, or 23:59:59.999 of that day for earlier days.
            if (events.isNotEmpty()) {

                // Day header followed by that day's events, newest first
                timeline += LongIdEvent(timestamp = dayRange(day, now).last)
                timeline += events.sortedWith(TimestampComparator())
            }
        }

        return timeline
    }

    /**
     * The personal summary comes before the family one, and each yields at most one
     * PhotoCountEvent.
     */
    private fun collectDay(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            addAll(collectUploadSummary(day, now, originEvents, LogBook.AlbumInstanceUuid.PERSONAL))
            addAll(collectUploadSummary(day, now, originEvents, LogBook.AlbumInstanceUuid.FAMILY))
        }

    /**
     * Yields at most one summary for the given day and album instance. For example, 3 photos and 2
     * videos of the personal types give count 3 and totalCount 5, with id and timestamp taken from
     * the newest of those five events.
     */
    private fun collectUploadSummary(
        day: Int,
        now: Long,
        originEvents: RealmResults<CoreEventModel>,
        uuid: LogBook.AlbumInstanceUuid
    ) = mutableListOf<PhotoCountEvent>().apply {

        val photoType = if (uuid == LogBook.AlbumInstanceUuid.PERSONAL) {
            CoreEventModel.Type.LOCAL_PHOTO_UPLOADED_PERSONAL
        } else {
            CoreEventModel.Type.LOCAL_PHOTO_UPLOADED_FAMILY
        }

        val videoType = if (uuid == LogBook.AlbumInstanceUuid.PERSONAL) {
            CoreEventModel.Type.LOCAL_VIDEO_UPLOADED_PERSONAL
        } else {
            CoreEventModel.Type.LOCAL_VIDEO_UPLOADED_FAMILY
        }

        // count() runs on the narrowed query, so both numbers cover only this day's window.
        val numImages = queryByType(day, now, photoType, originEvents).count()
        val numVideos = queryByType(day, now, videoType, originEvents).count()

        // With no photo or video uploads of this instance's types that day, the list stays empty.
        if (numImages == 0L && numVideos == 0L) return@apply

        // The newest photo or video event of the day supplies the id, the timestamp and the link
        // to a photo item.
        val coreEvent = queryByTypes(day, now, listOf(photoType, videoType), originEvents)
            .sort("timestamp", Sort.DESCENDING).findFirst()

        coreEvent?.let { event ->

            val photoItemModel = realm.where(PhotoItemModel::class.java)
                .equalTo("coreEvent.id", event.id)
                .equalTo("albumsInstanceUuid", uuid.value)
                .findFirst()

            // If the newest event has no PhotoItemModel with this album instance uuid, no summary
            // is added, even when the counts are non-zero.
            photoItemModel?.let {

                this += PhotoCountEvent(
                    id = event.id,
                    timestamp = event.timestamp,
                    count = numImages.toInt(),
                    totalCount = (numImages + numVideos).toInt(),
                    lastPhotoId = photoItemModel.itemId,
                    albumsInstanceUuid = photoItemModel.albumsInstanceUuid
                )
            }
        }
    }

    /**
     * Produces one AlbumEvent per album-created event of the day. Each such core event must have a
     * linked AlbumEventModel, otherwise !! throws NullPointerException.
     */
    private fun collectAlbumCreated(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.LOCAL_ALBUM_CREATED, originEvents).findAll()

            for (coreEvent in coreEvents) {

                val albumEventModel = realm.where(AlbumEventModel::class.java)
                    .equalTo("coreEvent.id", coreEvent.id)
                    .findFirst()!!

                this += AlbumEvent(
                    id = coreEvent.id,
                    timestamp = coreEvent.timestamp,
                    albumId = albumEventModel.albumId,
                    albumsInstanceUuid = albumEventModel.albumsInstanceUuid,
                    coverId = albumEventModel.coverId
                )
            }
        }

    /**
     * Same pattern for deleted family albums, which carry the album id, the instance uuid and a
     * message from AlbumMessageModel.
     */
    private fun collectFamilyAlbumDeleted(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.FAMILY_ALBUM_DELETED, originEvents).findAll()

            for (coreEvent in coreEvents) {

                val albumMessageModel = realm.where(AlbumMessageModel::class.java)
                    .equalTo("coreEvent.id", coreEvent.id)
                    .findFirst()!!

                this += AlbumMessageEvent(
                    id = coreEvent.id,
                    timestamp = coreEvent.timestamp,
                    albumId = albumMessageModel.albumId,
                    albumsInstanceUuid = albumMessageModel.albumsInstanceUuid,
                    message = albumMessageModel.message
                )
            }
        }

    /**
     * One FamilyEvent per family-created event; a linked FamilyModel is required by the !! below.
     */
    private fun collectFamilyCreated(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.LOCAL_FAMILY_CREATED, originEvents).findAll()

            for (coreEvent in coreEvents) {

                val familyModel = realm.where(FamilyModel::class.java)
                    .equalTo("coreEvent.id", coreEvent.id)
                    .findFirst()!!

                this += FamilyEvent(
                    id = coreEvent.id,
                    timestamp = coreEvent.timestamp,
                    familyId = familyModel.familyId
                )
            }
        }

    /**
     * Member-left and member-joined events share the MessageEventModel detail and both produce a
     * MessageEvent.
     */
    private fun collectMemberLeft(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.FAMILY_MEMBER_LEFT, originEvents).findAll()

            for (coreEvent in coreEvents) {

                val messageEventModel = realm.where(MessageEventModel::class.java)
                    .equalTo("coreEvent.id", coreEvent.id)
                    .findFirst()!!

                this += MessageEvent(
                    id = coreEvent.id,
                    timestamp = coreEvent.timestamp,
                    message = messageEventModel.message
                )
            }
        }

    private fun collectMemberJoined(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.FAMILY_MEMBER_JOINED, originEvents).findAll()

            for (coreEvent in coreEvents) {

                val messageEventModel = realm.where(MessageEventModel::class.java)
                    .equalTo("coreEvent.id", coreEvent.id)
                    .findFirst()!!

                this += MessageEvent(
                    id = coreEvent.id,
                    timestamp = coreEvent.timestamp,
                    message = messageEventModel.message
                )
            }
        }

    /**
     * Enabling events have no detail model, so TypedEvent carries the stored type string directly.
     */
    private fun collectAutoUploadEnabled(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.ENABLE_AUTOUPLOAD, originEvents).findAll()

            for (coreEvent in coreEvents) {

                this += TypedEvent(
                    id = coreEvent.id,
                    type = coreEvent.type,
                    timestamp = coreEvent.timestamp
                )
            }
        }

    /**
     * Same as collectAutoUploadEnabled, for the contacts-enabled type.
     */
    private fun collectContactsEnabled(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.ENABLE_CONTACTS, originEvents).findAll()

            for (coreEvent in coreEvents) {

                this += TypedEvent(
                    id = coreEvent.id,
                    type = coreEvent.type,
                    timestamp = coreEvent.timestamp
                )
            }
        }

    /**
     * Copies the id list and lastPhotoId from the linked IdsMessageModel into a
     * MultiIdMessageEvent.
     */
    private fun collectFamilyPhotosUploaded(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.FAMILY_PHOTOS_UPLOADED, originEvents).findAll()

            for (coreEvent in coreEvents) {

                val idsMessageModel = realm.where(IdsMessageModel::class.java)
                    .equalTo("coreEvent.id", coreEvent.id)
                    .findFirst()!!

                this += MultiIdMessageEvent(
                    id = coreEvent.id,
                    timestamp = coreEvent.timestamp,
                    message = idsMessageModel.message,
                    ids = idsMessageModel.ids,
                    lastPhotoId = idsMessageModel.lastPhotoId
                )
            }
        }

    /**
     * The schedule type is parsed from the linked model for each backup-completed event of the
     * day.
     */
    private fun collectContactsBackupCompleted(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val coreEvents =
                queryByType(day, now, CoreEventModel.Type.CONTACTS_BACKUP_COMPLETED, originEvents).findAll()

            for (coreEvent in coreEvents) {

                val completedEventModel = realm.where(ContactsBackupCompletedEventModel::class.java)
                    .equalTo("coreEvent.id", coreEvent.id)
                    .findFirst()!!

                this += ContactsBackupCompletedEvent(
                    id = coreEvent.id,
                    timestamp = coreEvent.timestamp,
                    scheduleType = completedEventModel.parseScheduleType().parse()
                )
            }
        }

    /**
     * Combines all CountModel records whose linked core event falls in the day window into one
     * CountEvent. It queries realm directly by coreEvent.timestamp, so records count whatever the
     * core event's type.
     */
    private fun collectCleanedFiles(day: Int, now: Long, originEvents: RealmResults<CoreEventModel>) =
        mutableListOf<BaseEventDto>().apply {

            val dayX0 = dayRange(day, now).first
            val dayX1 = dayRange(day, now).last

            val summaryEvents =
                realm.where(CountModel::class.java).greaterThanOrEqualTo("coreEvent.timestamp", dayX0)
                    .lessThanOrEqualTo("coreEvent.timestamp", dayX1)
                    .sort("coreEvent.timestamp", Sort.DESCENDING).findAll()

            // This guard protects reduce below, which throws on an empty list.
            if (summaryEvents.isEmpty()) return@apply

            // Each record becomes a Totals, and reduce adds both fields pairwise; for example,
            // counts 4 and 6 give numFiles 10.
            val totals = summaryEvents
                .map { Totals(it.count, it.timestamp) }
                .reduce { acc, totals ->

                    Totals(
                        numFiles = acc.numFiles + totals.numFiles,
                        numBytes = acc.numBytes + totals.numBytes
                    )
                }

            // Because of the descending sort, index 0 is the newest record, so the CountEvent
            // takes that record's id and timestamp.
            val firstEvent = summaryEvents[0]!!.coreEvent

            // When records exist but sum to zero files, nothing is added.
            if (totals.numFiles == 0) return@apply

            this += CountEvent(
                id = firstEvent.id,
                timestamp = firstEvent.timestamp,
                count = totals.numFiles,
                total = totals.numBytes
            )
        }

    /**
     * Narrows the already loaded originEvents instead of querying the whole Realm. Both bounds are
     * inclusive, matching the first and last values of the LongRange.
     */
    private fun queryByType(day: Int, now: Long, type: CoreEventModel.Type, originEvents: RealmResults<CoreEventModel>): RealmQuery<CoreEventModel> {

        val x0 = dayRange(day, now).first
        val x1 = dayRange(day, now).last

        return originEvents.where().equalTo("type", type.key)
            .greaterThanOrEqualTo("timestamp", x0).lessThanOrEqualTo("timestamp", x1)
    }

    /**
     * Uses the same window as queryByType but matches any of the given types through an in clause
     * on their keys.
     */
    private fun queryByTypes(
        day: Int,
        now: Long,
        types: List<CoreEventModel.Type>,
        originEvents: RealmResults<CoreEventModel>
    ): RealmQuery<CoreEventModel> {

        val x0 = dayRange(day, now).first
        val x1 = dayRange(day, now).last

        return originEvents.where().`in`("type", types.map { it.key }.toTypedArray())
            .greaterThanOrEqualTo("timestamp", x0).lessThanOrEqualTo("timestamp", x1)
    }

    // Today's range ends at now; earlier days span the whole calendar day
    private fun dayRange(dayOffset: Int, now: Long): LongRange {

        // Calendar.getInstance uses the default time zone and locale, so day boundaries fall at
        // local midnight.
        val calendar = Calendar.getInstance().apply { time = Date(now) }

        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        val calendarStart = calendar.time.time

        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999

        val calendarEnd = calendar.time.time

        // Earlier days come from subtracting whole 24-hour blocks from today's bounds. For
        // example, dayOffset 2 gives 172,800,000 ms, which moves both bounds back two days.
        val offset = dayOffset.toLong() * 86400000

        // For example, with now at 15:30, day 0 runs from local midnight to 15:30, while day 1
        // runs from the previous midnight to 23:59:59.999 of that day.
        if (dayOffset == 0) {

            return LongRange(calendarStart, now)
        }

        return LongRange(calendarStart - offset, calendarEnd - offset)
    }

    /**
     * compareValues receives b before a, which sorts descending. If a is at 100 and b is at 200,
     * the result is positive, so b comes first. Elements must be BaseEventDto, or the cast throws
     * ClassCastException.
     */
    class TimestampComparator<T> : Comparator<T> {

        override fun compare(a: T, b: T) =
            compareValues((b as BaseEventDto).getTimestamp(), (a as BaseEventDto).getTimestamp())
    }

    /**
     * Accumulator for the reduce in collectCleanedFiles; each step builds a new instance from the
     * sums of both fields.
     */
    data class Totals(val numFiles: Int, val numBytes: Long)
}
