/*
 * Reads the device's raw contacts from the contacts content provider in chunks of up to 500 and
 * emits each chunk to an RxJava emitter as a list of ContactItem. Each pass of the loop in
 * subscribe queries the raw-contacts table again and seeks past the rows already counted in
 * processedCount. It then drops contacts whose account type matches a disabled black-list entry
 * and runs one Data-table query per kind of detail (names, phones, emails and so on), attaching
 * the matching rows to the chunk's NativeContact objects. ContactMapper turns those objects into
 * ContactItem values, and a progress fraction is pushed to the progress subject just before the
 * chunk is emitted. The counters processedCount and totalCount are shared between subscribe and
 * loadRawContacts and decide when the loop ends. The InterruptionController is polled between
 * detail kinds, so a stop request ends the stream with onComplete instead of another chunk.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.content.ContentUris
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.provider.ContactsContract
import com.evsatro.cloudikecontacts.core.ContactManager
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.io.InputStream
import kotlin.math.ceil

/**
 * The chunk counters are instance fields shared by every call to subscribe on this instance.
 * subscribe runs on the subscribing thread and blocks it until every chunk has been read or an
 * interruption is seen.
 */
internal class ContactsLoader(
    private val interruptedController: InterruptionController
) : ObservableOnSubscribe<List<ContactItem>> {

    companion object {
        /**
         * Upper bound on the raw-contact rows read per chunk. loadRawContacts stops after this
         * many rows, and the log lines divide by it to count chunks: 1,200 contacts give
         * ceil(1200/500) = 3 chunks of 500, 500 and 200.
         */
        private const val CHUNK_SIZE = 500
    }

    private lateinit var emitter: ObservableEmitter<List<ContactItem>>

    /**
     * Raw-contact rows read in the current chunk, including those the black-list filter later
     * drops. It is reset only when loadRawContacts finds rows past processedCount.
     */
    private var chunkCount = 0
    /**
     * Raw-contact rows consumed across all chunks of the current subscribe. It is the cursor
     * position the next chunk starts from, and subscribe resets it to 0.
     */
    private var processedCount = 0
    /**
     * Row count of the latest raw-contacts query; the loop in subscribe ends once processedCount
     * equals it. subscribe does not reset it; only loadRawContacts changes it.
     */
    private var totalCount = 0

    /**
     * A PublishSubject, so an observer of progress sees only the fractions pushed after it
     * subscribes. Subscribe to progress before starting the loader to get the first chunk's value.
     */
    private val progressSubject = PublishSubject.create<Float>()
    /**
     * Exposed as a plain Observable, so callers can read values but cannot push them.
     */
    val progress: Observable<Float> = progressSubject

    /**
     * Each pass that is not interrupted makes exactly one onNext call, even when the chunk is
     * empty after filtering. The stream ends with a single onComplete, either after the last chunk
     * or as soon as an interruption is seen.
     */
    override fun subscribe(emitter: ObservableEmitter<List<ContactItem>>) {
        this.emitter = emitter

        processedCount = 0

        var startTime: Long
        var chunkFetchTimeSum = 0f

        // One mapper and one list are reused for all chunks. The same list instance goes to onNext
        // on every pass and is cleared at the start of the next one, so a subscriber that keeps it
        // past onNext sees its contents replaced.
        val contactMapper = ContactMapper()
        val chunk = mutableListOf<ContactItem>()

        // The loop ends when processedCount reaches totalCount. When no rows remain,
        // loadRawContacts sets totalCount to processedCount, which ends it. On a new instance
        // whose query returns no cursor, both stay 0, so one empty chunk is emitted with progress
        // 1 and the loop stops.
        do {
            startTime = System.currentTimeMillis()

            chunk.clear()

            // The black-list accounts are reloaded and read again for every chunk, and each call
            // blocks this thread until it completes.
            ContactManager.blackList.reloadAccounts().blockingAwait()
            val blackList = ContactManager.blackList.accounts.blockingFirst()

            // Reads up to CHUNK_SIZE raw contacts starting at position processedCount, and as a
            // side effect advances processedCount, chunkCount and totalCount.
            val rawMap = loadRawContacts()

            // Skip contacts whose account is listed in the black list and not enabled
            val filteredMap = LinkedHashMap<String, NativeContact>()
            // rawMap is a HashMap, so its entries arrive in hash iteration order rather than
            // cursor order, and that order carries into filteredMap and the emitted chunk. Only
            // the first black-list entry whose type equals the contact's account type is checked.
            // If that entry is disabled, return@forEach skips the contact like a continue; if it
            // is enabled, or no entry matches, the contact is kept.
            rawMap.entries.forEach {
                blackList.find { black ->
                    black.type == it.value.accountType
                }?.let { item ->
                    if (!item.isEnabled) return@forEach
                }

                filteredMap[it.key] = it.value
            }

            // Fills the NativeContact objects in filteredMap in place. It returns at once for an
            // empty map and stops early when interrupted.
            loadAllData(filteredMap)
            // On interruption the partly filled chunk is never emitted; the stream completes after
            // the chunks already sent.
            if (interruptedController.isInterrupted()) {
                emitter.onComplete()
                return
            }

            filteredMap.values.mapTo(chunk) {
                contactMapper.toContactItem(it)
            }

            // Reported before onNext, so the fraction seen on progress already counts this chunk.
            reportProgress()

            emitter.onNext(chunk)

            // The time per chunk, in milliseconds, covers the black-list reload, the raw query,
            // every detail query and the mapping.
            val currentTime = System.currentTimeMillis()
            val chunkFetchTime = (currentTime - startTime).toFloat()
            chunkFetchTimeSum += chunkFetchTime

            // After the second of three chunks for 1,200 contacts, processedCount 1,000 logs
            // ceil(1000/500) = 2 from ceil(1200/500) = 3. The chunk size shown is chunkCount,
            // which includes black-listed rows.
            Logger.getDefaultLogger().verbose(
                "ContactsLoaderOnSubs",
                "Fetch chunk progress - ${ceil(processedCount / CHUNK_SIZE.toDouble()).toInt()} " +
                        "from ${ceil(totalCount / CHUNK_SIZE.toDouble()).toInt()}" +
                        "| Chunk size - $chunkCount" +
                        "| Time spent - ${(chunkFetchTime / 1000).toInt()} sec"
            )
        } while (totalCount != processedCount)

        // The average divides the summed milliseconds by the chunk count derived from totalCount.
        // For example, 6,000 ms over ceil(1200/500) = 3 chunks logs 2 sec.
        Logger.getDefaultLogger().verbose(
            "ContactsLoaderOnSubs",
            "Fetch chunk completed. Time spent - ${chunkFetchTimeSum / 1000} sec. Total " +
                    "contacts - $totalCount." +
                    " Average chunk time - ${(chunkFetchTimeSum / ceil(totalCount / CHUNK_SIZE.toDouble())) / 1000} sec"
        )

        emitter.onComplete()
    }

    /**
     * Pages by position: each call runs a new, unsorted query of raw contacts not marked deleted,
     * moves to row processedCount, and reads until it has CHUNK_SIZE rows or reaches the cursor's
     * end. The returned keys are raw-contact _ID values read as strings. Every detail loader looks
     * up its rows by a RAW_CONTACT_ID read the same way, so both sides must keep using getString.
     */
    private fun loadRawContacts(): Map<String, NativeContact> {
        val rawContactsUri = ContactsContract.RawContacts.CONTENT_URI
        val rawContactsProjections = arrayOf(
            ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
            ContactsContract.RawContacts.ACCOUNT_NAME
        )
        val rawContactsId = HashMap<String, NativeContact>()

        ContactManager.context.contentResolver.query(
            rawContactsUri,
            rawContactsProjections,
            "${ContactsContract.RawContacts.DELETED} = 0",
            null,
            null
        )?.use {
            // A null cursor leaves chunkCount and totalCount as they were. A cursor with no row past
            // processedCount sets totalCount to processedCount. Both return an empty map.
            if (it.count <= processedCount) {
                // Making totalCount equal processedCount turns the loop condition in subscribe
                // false, so this pass is the last.
                totalCount = processedCount
                return@use
            }

            // Reset only here, so chunkCount counts this chunk's rows alone and bounds the
            // do-while below.
            chunkCount = 0
            // The total includes rows handled in earlier chunks. With 1,200 rows and
            // processedCount at 1,000, 200 rows are left to read now.
            totalCount = it.count

            // The count check above guarantees this row exists, so the do block can read it before
            // any moveToNext.
            it.moveToPosition(processedCount)

            // Stops after CHUNK_SIZE rows or at the last row. chunkCount is tested first, so the
            // cursor is not advanced after the 500th row of a chunk. Starting at position 1,000 of
            // 1,200, it reads 200 rows and leaves processedCount at 1,200.
            do {
                val rawContactId = it.getString(0)

                val nativeContact = NativeContact().apply {
                    id = rawContactId
                    accountType = it.getString(2)
                    accountName = it.getString(3)
                }

                rawContactsId[rawContactId] = nativeContact

                processedCount++
                chunkCount++
            } while (chunkCount < CHUNK_SIZE && it.moveToNext())
        }

        return rawContactsId
    }

    /**
     * Runs thirteen detail loaders in a fixed order. Each one is a separate query over every Data
     * row of one MIME type and keeps only the rows whose raw-contact id is a key of the map.
     * Interruption is checked after each loader, so a stop request takes effect after the query in
     * progress.
     */
    private fun loadAllData(rawContactsId: Map<String, NativeContact>) {
        // An empty map, for example when every contact in the chunk was black-listed, skips all
        // detail queries.
        if (rawContactsId.isEmpty()) return

        loadNames(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadPhones(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadEmails(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadOrganizations(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadNicknames(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadNotes(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadPhotos(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadIms(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadAddresses(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadEvents(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadSipAddresses(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadRelations(rawContactsId)
        if (interruptedController.isInterrupted()) return

        loadWebsites(rawContactsId)
        if (interruptedController.isInterrupted()) return
    }

    private fun reportProgress() {
        // Fraction of raw-contact rows read so far, black-listed ones included. For 1,200 rows
        // this gives about 0.417, then 0.833, then 1.0. A totalCount of 0 reports 1 instead of
        // dividing by zero.
        progressSubject.onNext(if (totalCount > 0) processedCount / totalCount.toFloat() else 1f)
    }

    /**
     * These are single-valued fields: when one raw contact has several name rows, each later row
     * overwrites the earlier values. Indices 1 to 10 follow the projection order, so adding or
     * moving a column means renumbering every getString call.
     */
    private fun loadNames(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PREFIX,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
            "phonetic_name",
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, null)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    // Rows belonging to raw contacts outside this chunk, or dropped by the black
                    // list, are skipped. Every loader below does the same.
                    val contact = rawContactsId[rawContactId] ?: continue

                    contact.displayName = it.getString(1)
                    contact.givenName = it.getString(2)
                    contact.familyName = it.getString(3)
                    contact.prefix = it.getString(4)
                    contact.middleName = it.getString(5)
                    contact.suffix = it.getString(6)
                    contact.phoneticName = it.getString(7)
                    contact.phoneticGivenName = it.getString(8)
                    contact.phoneticMiddleName = it.getString(9)
                    contact.phoneticFamilyName = it.getString(10)
                }
            }
    }

    /**
     * Phones are appended, so a raw contact keeps all of its phone rows, and sorting by Data._ID
     * ASC makes the list order follow row id. The primary flags are integers, and any non-zero
     * value counts as true.
     */
    private fun loadPhones(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    val phone = NativeContact.Phone(
                        type = it.getInt(1),
                        value = it.getString(2),
                        label = it.getString(3),
                        isPrimary = it.getInt(4) != 0,
                        isSuperPrimary = it.getInt(5) != 0
                    )
                    contact.phones.add(phone)
                }
            }
    }

    /**
     * Works like loadPhones for email rows: they are appended in ascending Data._ID order, and
     * each flag is true when non-zero.
     */
    private fun loadEmails(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.LABEL,
            ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
            ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    val email = NativeContact.Email(
                        type = it.getInt(1),
                        value = it.getString(2),
                        label = it.getString(3),
                        isPrimary = it.getInt(4) != 0,
                        isSuperPrimary = it.getInt(5) != 0
                    )
                    contact.emails.add(email)
                }
            }
    }

    /**
     * Organization fields are single-valued, so when a raw contact has several organization rows,
     * the last one read wins. No sort order is given, so which row that is depends on the
     * provider.
     */
    private fun loadOrganizations(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Organization.COMPANY,
            ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
            ContactsContract.CommonDataKinds.Organization.TITLE,
            ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, null)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    contact.company = it.getString(1)
                    contact.department = it.getString(2)
                    contact.jobTitle = it.getString(3)
                    contact.phoneticOrganizationName = it.getString(4)
                }
            }
    }

    /**
     * Each nickname row goes into one field chosen by its TYPE. Rows of any other type, such as
     * TYPE_OTHER_NAME or TYPE_CUSTOM, match no branch and are ignored, and repeated rows of one
     * type overwrite each other.
     */
    private fun loadNicknames(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Nickname.NAME,
            ContactsContract.CommonDataKinds.Nickname.TYPE,
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, null)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    when (it.getInt(2)) {
                        ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME -> contact.maidenName = it.getString(1)
                        ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT -> contact.nickname = it.getString(1)
                        ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME -> contact.shortName = it.getString(1)
                        ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS -> contact.initials = it.getString(1)
                    }
                }
            }
    }

    /**
     * A raw contact with several note rows keeps the last one read, and the order is unspecified
     * because no sort order is given.
     */
    private fun loadNotes(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Note.NOTE
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, null)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    contact.note = it.getString(1)
                }
            }
    }

    /**
     * A non-null PHOTO_FILE_ID means a full-size photo file exists, so it is read from the raw
     * contact's display_photo path. Otherwise the blob in the PHOTO column is stored directly.
     */
    private fun loadPhotos(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI
        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID,
            ContactsContract.CommonDataKinds.Photo.PHOTO
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, null)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    if (!it.isNull(1)) {
                        val large: Uri = Uri.withAppendedPath(
                            ContentUris.withAppendedId(
                                ContactsContract.RawContacts.CONTENT_URI,
                                rawContactId.toLong()
                            ),
                            "display_photo"
                        )

                        // If this read fails, the blob in column 2 is not used in its place.
                        readHighResPhoto(contact, large)
                    } else {
                        contact.photo = it.getBlob(2)
                    }
                }
            }
    }

    /**
     * Reads the whole file behind photoUri into contact.photo. A null descriptor leaves
     * inputStream null, so photo is set to null. Any exception while opening or reading is logged
     * and swallowed, and loading goes on with the next row. The finally block closes the stream
     * first and then the descriptor.
     */
    private fun readHighResPhoto(contact: NativeContact, photoUri: Uri) {
        var inputStream: InputStream? = null
        var assetFileDescriptor: AssetFileDescriptor? = null

        try {
            assetFileDescriptor =
                ContactManager.context.contentResolver
                    .openAssetFileDescriptor(photoUri, "r")

            inputStream = assetFileDescriptor?.createInputStream()

            // readBytes loads the entire image into memory as one array.
            contact.photo = inputStream?.readBytes()
        } catch (e: Exception) {
            Logger.getDefaultLogger().error("ContactsLoader", "Read high-res photo error", e)
        } finally {
            try {
                inputStream?.close()
                assetFileDescriptor?.close()
            } catch (e: IOException) {
                Logger.getDefaultLogger().error(
                    "ContactsLoader",
                    "populatePhoto> closeStreams error",
                    e
                )
            }
        }
    }

    /**
     * IM rows are appended in ascending Data._ID order. Here DATA sits at index 1 and TYPE at
     * index 2, the reverse of the phone and email projections, and the named arguments below
     * follow that layout.
     */
    private fun loadIms(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Im.DATA,
            ContactsContract.CommonDataKinds.Im.TYPE,
            ContactsContract.CommonDataKinds.Im.LABEL,
            ContactsContract.CommonDataKinds.Im.PROTOCOL,
            ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    val impp = NativeContact.Impp(
                        type = it.getInt(2),
                        value = it.getString(1),
                        label = it.getString(3),
                        protocol = it.getInt(4),
                        customProtocol = it.getString(5)
                    )
                    contact.impps.add(impp)
                }
            }
    }

    /**
     * Each structured-postal row becomes one PostalAddress, appended in ascending Data._ID order.
     * Indices 1 to 10 follow the projection, and each component is stored as read, with no
     * formatting.
     */
    private fun loadAddresses(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
            ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
            ContactsContract.CommonDataKinds.StructuredPostal.STREET,
            ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
            ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    val postalAddress = NativeContact.PostalAddress(
                        type = it.getInt(1),
                        formattedAddress = it.getString(2),
                        label = it.getString(3),
                        street = it.getString(4),
                        pobox = it.getString(5),
                        neighborhood = it.getString(6),
                        city = it.getString(7),
                        region = it.getString(8),
                        postcode = it.getString(9),
                        country = it.getString(10)
                    )
                    contact.postalAddresses.add(postalAddress)
                }
            }
    }

    /**
     * Events are appended in ascending Data._ID order. START_DATE is kept as the stored string and
     * is not parsed.
     */
    private fun loadEvents(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Event.TYPE,
            ContactsContract.CommonDataKinds.Event.START_DATE,
            ContactsContract.CommonDataKinds.Event.LABEL,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    val type = it.getInt(1)
                    val date = it.getString(2)
                    val label = it.getString(3)

                    val event = NativeContact.Event(type, date, label)
                    contact.events.add(event)
                }
            }
    }

    /**
     * SIP rows are appended in ascending Data._ID order, with type, address and label passed
     * positionally to NativeContact.Sip.
     */
    private fun loadSipAddresses(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.SipAddress.TYPE,
            ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
            ContactsContract.CommonDataKinds.SipAddress.LABEL,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    val type = it.getInt(1)
                    val sip = it.getString(2)
                    val label = it.getString(3)

                    val sipAddress = NativeContact.Sip(type, sip, label)
                    contact.sipAddresses.add(sipAddress)
                }
            }
    }

    /**
     * Relation rows are appended in ascending Data._ID order, with NAME kept alongside its type
     * and label.
     */
    private fun loadRelations(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Relation.TYPE,
            ContactsContract.CommonDataKinds.Relation.NAME,
            ContactsContract.CommonDataKinds.Relation.LABEL,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    val type = it.getInt(1)
                    val name = it.getString(2)
                    val label = it.getString(3)

                    val relation = NativeContact.Relation(type, name, label)
                    contact.relations.add(relation)
                }
            }
    }

    /**
     * Website rows are appended in ascending Data._ID order.
     */
    private fun loadWebsites(rawContactsId: Map<String, NativeContact>) {
        val uri = ContactsContract.Data.CONTENT_URI

        val projection = arrayOf(
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Website.URL,
            ContactsContract.CommonDataKinds.Website.TYPE,
            ContactsContract.CommonDataKinds.Website.LABEL,
            ContactsContract.Data._ID
        )

        val selection = ContactsContract.Data.MIMETYPE + " = ?"
        val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
        val sortOrder = ContactsContract.Data._ID + " ASC"

        ContactManager.context.contentResolver
            .query(uri, projection, selection, selectionArgs, sortOrder)?.use {
                if (it.count < 1) return@use

                while (it.moveToNext()) {
                    val rawContactId = it.getString(0)
                    val contact = rawContactsId[rawContactId] ?: continue

                    // The arguments are positional and read out of projection order: TYPE from
                    // index 2, URL from index 1 and LABEL from index 3. Any change to the
                    // projection must keep these indices in step.
                    val website = NativeContact.Url(it.getInt(2), it.getString(1), it.getString(3))

                    contact.urls.add(website)
                }
            }
    }
}
