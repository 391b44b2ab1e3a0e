/*
 * Streams a JSON file of contacts into lists of at most 500 BookContactCardDto objects and pushes
 * them to an RxJava emitter. The file must be a top-level array whose items are two-element
 * arrays: a device contact id string followed by an entry object. subscribe drives a JsonReader
 * through the file; readEntry decodes each entry and hands its "card" object to readContactItem,
 * which passes each nested array to a dedicated list reader. Every object reader skips null values
 * and unknown keys, so absent fields keep their defaults, and the last occurrence of a repeated
 * key wins. After the outer array is consumed, leftover contacts are emitted, then onComplete is
 * called and a timing summary is logged.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.util.JsonReader
import android.util.JsonToken
import com.evsatro.cloudikecontacts.core.data.model.BookContactCardDto
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.logging.Logger
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import java.io.File
import kotlin.math.ceil

/**
 * Serves as the source for Observable.create; each subscribe call reads the whole file
 * synchronously in one pass on the thread that subscribes.
 */
class ContactParser(
        private val sourceFile: File
) : ObservableOnSubscribe<List<BookContactCardDto>> {

    companion object {
        private const val TAG = "ContactParserOnSub"
        /**
         * Chunk size: with 1200 contacts, chunks of 500, 500 and 200 are emitted.
         */
        private const val CONTACT_COUNT_IN_CHUNK = 500
    }

    /**
     * Set at the start of each subscribe and used by the nested emitChunk; a second subscription
     * to the same instance replaces it.
     */
    private lateinit var emitter: ObservableEmitter<List<BookContactCardDto>>

    override fun subscribe(emitter: ObservableEmitter<List<BookContactCardDto>>) {
        this.emitter = emitter

        var timeSpentTotal = 0L
        var timeSpentPerChunk = 0L
        var processedChunkNumber = 0
        var totalContactsCount = 0
        var chunkContactsCount = 0
        // Wall-clock mark for the start of the current chunk; emitChunk measures from it and then
        // moves it forward to the moment of that emission.
        var tempTimeTotal = 0L
        // Buffer for the current chunk, reused for every chunk and cleared after each emission.
        val contacts: MutableList<BookContactCardDto> = mutableListOf()

        // Emits the collected contacts as one chunk and updates the timing counters
        fun emitChunk() {
            // Covers the final call: when the total is an exact multiple of 500 or the file holds
            // no contacts, nothing is left and no empty list is emitted.
            if (contacts.size == 0) {
                return
            }
            // Time estimation
            timeSpentPerChunk = System.currentTimeMillis() - tempTimeTotal
            timeSpentTotal += timeSpentPerChunk
            // Adding the elapsed span moves the mark to roughly now, so the next chunk is timed
            // from here and its time also includes however long the onNext call below blocks.
            tempTimeTotal += timeSpentPerChunk
            processedChunkNumber++
            Logger.getDefaultLogger().info(TAG,
                    "Processed chunk number - $processedChunkNumber" +
                            "| Contact count - $chunkContactsCount from - $CONTACT_COUNT_IN_CHUNK" +
                            "| Time spent - ${timeSpentPerChunk / 1000} sec")
            // Creating data for emitting
            this.emitter.onNext(contacts.toList())
            contacts.clear()
            // The total is only updated here, so contacts still in the buffer are counted only
            // once the final emitChunk call runs.
            totalContactsCount += chunkContactsCount
            chunkContactsCount = 0
            timeSpentPerChunk = System.currentTimeMillis()
        }

        // use closes the reader and the file even if parsing throws; an exception thrown out of
        // subscribe is routed by Observable.create to onError, chunks already emitted stay
        // delivered and onComplete is not called.
        JsonReader(sourceFile.reader()).use {
            tempTimeTotal = System.currentTimeMillis()
            it.beginArray()
            while (it.hasNext()) {
                // Each item is a positional pair, the id string first and the entry object second;
                // endArray throws if the pair has further elements.
                it.beginArray()
                val deviceContactId = it.nextString()
                val bookCard = readEntry(it)
                contacts.add(BookContactCardDto(deviceContactId, bookCard))
                it.endArray()
                chunkContactsCount++
                if (chunkContactsCount == CONTACT_COUNT_IN_CHUNK) {
                    emitChunk()
                }
            }
            it.endArray()
        }

        // Emits the remainder, e.g. the last 200 of 1200 contacts, after the reader has already
        // been closed.
        emitChunk()

        this.emitter.onComplete()

        // The average divides total time by the chunk count ceil(total / 500), so 1200 contacts
        // give ceil(2.4) = 3 chunks. The total in seconds uses integer division, so 1999 ms logs
        // as 1; with no contacts the divisor is 0.0 and the average logs as NaN.
        Logger.getDefaultLogger().info(TAG,
                "Fetch chunk completed." +
                        " Time spent - ${timeSpentTotal / 1000} sec." +
                        " Total contacts - $totalContactsCount." +
                        " Average chunk time - ${(timeSpentTotal / ceil(totalContactsCount.toDouble() / CONTACT_COUNT_IN_CHUNK)) / 1000} sec")
    }

    /**
     * Reads one entry object; when a key is absent or null, version stays 0, created and updated
     * stay empty strings and deleted stays null.
     */
    private fun readEntry(reader: JsonReader): BookContactCardDto.BookCard {
        var version = 0
        var created = ""
        var updated = ""
        var deleted: String? = null
        var contactItem: ContactItem? = null

        reader.beginObject()

        while (reader.hasNext()) {
            val name = reader.nextName()
            // nextString or nextInt would throw on a JSON null, so the null token is consumed here
            // and the field keeps its default.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue()
                continue
            }
            // A value of the wrong kind, such as a non-numeric string under version, makes the
            // reader throw and ends the whole parse.
            when (name) {
                "version" -> version = reader.nextInt()
                "created" -> created = reader.nextString()
                "updated" -> updated = reader.nextString()
                "deleted" -> deleted = reader.nextString()
                "card" -> contactItem = readContactItem(reader)
                else -> reader.skipValue()
            }
        }

        reader.endObject()

        // The entry must contain a non-null card object; otherwise the !! throws a
        // NullPointerException and the whole parse fails.
        return BookContactCardDto.BookCard(
                version = version,
                created = created,
                updated = updated,
                deleted = deleted,
                card = contactItem!!
        )
    }

    /**
     * Maps the card object's keys onto ContactItem properties, each staying null when its key is
     * absent or null; array-valued keys go to the list readers below. The card's own id key is
     * read independently of the id string that precedes the entry in subscribe.
     */
    private fun readContactItem(reader: JsonReader): ContactItem {
        var deviceContactId: String? = null
        var fullName: String? = null
        var givenName: String? = null
        var additionalName: String? = null
        var familyName: String? = null
        var yomiName: String? = null
        var yomiGivenName: String? = null
        var yomiAdditionalName: String? = null
        var yomiFamilyName: String? = null
        var yomiOrganization: String? = null
        var prefix: String? = null
        var suffix: String? = null
        var maidenName: String? = null
        var nickname: String? = null
        var gender: String? = null
        var initials: String? = null
        var shortName: String? = null
        var organization: String? = null
        var department: String? = null
        var jobTitle: String? = null
        var photo: String? = null
        var note: String? = null
        var phoneNumbers: List<ContactItem.TypedValue>? = null
        var emails: List<ContactItem.TypedValue>? = null
        var addresses: List<ContactItem.Address>? = null
        var instantMessages: List<ContactItem.InstantMessage>? = null
        var events: List<ContactItem.Event>? = null
        var relatedNames: List<ContactItem.TypedValue>? = null
        var URLs: List<ContactItem.TypedValue>? = null
        var sipAddresses: List<ContactItem.TypedValue>? = null
        var socialProfiles: List<ContactItem.SocialProfile>? = null

        var name: String
        reader.beginObject()

        while (reader.hasNext()) {
            name = reader.nextName()
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue()
                continue
            }
            // Keys are matched case-sensitively, so IMPPs and URLs must appear exactly so; any
            // other key, including differently cased ones, is skipped.
            when (name) {
                "id" -> deviceContactId = reader.nextString()
                "phone_numbers" -> phoneNumbers = readTypedValues(reader)
                "full_name" -> fullName = reader.nextString()
                "given_name" -> givenName = reader.nextString()
                "additional_name" -> additionalName = reader.nextString()
                "family_name" -> familyName = reader.nextString()
                "yomi_name" -> yomiName = reader.nextString()
                "yomi_given_name" -> yomiGivenName = reader.nextString()
                "yomi_additional_name" -> yomiAdditionalName = reader.nextString()
                "yomi_family_name" -> yomiFamilyName = reader.nextString()
                "yomi_organization" -> yomiOrganization = reader.nextString()
                "prefix" -> prefix = reader.nextString()
                "suffix" -> suffix = reader.nextString()
                "maiden_name" -> maidenName = reader.nextString()
                "nickname" -> nickname = reader.nextString()
                "gender" -> gender = reader.nextString()
                "initials" -> initials = reader.nextString()
                "short_name" -> shortName = reader.nextString()
                "organization" -> organization = reader.nextString()
                "department" -> department = reader.nextString()
                "job_title" -> jobTitle = reader.nextString()
                "photo" -> photo = reader.nextString()
                "note" -> note = reader.nextString()
                "email_addresses" -> emails = readTypedValues(reader)
                "postal_addresses" -> addresses = readAddresses(reader)
                "IMPPs" -> instantMessages = readInstantMessages(reader)
                "events" -> events = readEvents(reader)
                "related_names" -> relatedNames = readTypedValues(reader)
                "URLs" -> URLs = readTypedValues(reader)
                "sip_addresses" -> sipAddresses = readTypedValues(reader)
                "social_profiles" -> socialProfiles = readSocialProfiles(reader)
                else -> reader.skipValue()
            }
        }

        reader.endObject()

        // Several properties differ from their keys: phone_numbers becomes phones, IMPPs becomes
        // impps, related_names becomes relations.
        return ContactItem(
                deviceContactId = deviceContactId,
                fullName = fullName,
                givenName = givenName,
                additionalName = additionalName,
                familyName = familyName,
                yomiName = yomiName,
                yomiGivenName = yomiGivenName,
                yomiAdditionalName = yomiAdditionalName,
                yomiFamilyName = yomiFamilyName,
                yomiOrganization = yomiOrganization,
                prefix = prefix,
                suffix = suffix,
                maidenName = maidenName,
                nickname = nickname,
                gender = gender,
                initials = initials,
                shortName = shortName,
                organization = organization,
                department = department,
                jobTitle = jobTitle,
                photo = photo,
                note = note,
                phones = phoneNumbers,
                emails = emails,
                postalAddresses = addresses,
                impps = instantMessages,
                events = events,
                relations = relatedNames,
                urls = URLs,
                sipAddresses = sipAddresses,
                socialProfiles = socialProfiles
        )
    }

    /**
     * Reads an array of objects into TypedValue items in file order; type falls back to an empty
     * string while value and primary stay null when missing. Used for phones, emails, related
     * names, URLs and SIP addresses.
     */
    private fun readTypedValues(reader: JsonReader): List<ContactItem.TypedValue> {
        val list = mutableListOf<ContactItem.TypedValue>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Defaults are reset for each element so no value carries over from one object into
            // the next.
            var value: String? = null
            var type = ""
            var primary: Boolean? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }
                when (name) {
                    "type" -> type = reader.nextString()
                    "value" -> value = reader.nextString()
                    "primary" -> primary = reader.nextBoolean()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            list.add(ContactItem.TypedValue(type, value, primary))
        }
        reader.endArray()
        // An empty array yields an empty list; a null array never reaches here because the caller
        // skips it, leaving that property null.
        return list
    }

    /**
     * Same pattern for postal addresses; only type has a non-null default.
     */
    private fun readAddresses(reader: JsonReader): List<ContactItem.Address> {
        val list = mutableListOf<ContactItem.Address>()
        reader.beginArray()
        while (reader.hasNext()) {
            var value: String? = null
            var type = ""
            var subject: String? = null
            var street: String? = null
            var city: String? = null
            var neighborhood: String? = null
            var pobox: String? = null
            var postal: String? = null
            var country: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }
                when (name) {
                    "type" -> type = reader.nextString()
                    "value" -> value = reader.nextString()
                    "subject" -> subject = reader.nextString()
                    "street" -> street = reader.nextString()
                    "city" -> city = reader.nextString()
                    "neighborhood" -> neighborhood = reader.nextString()
                    "pobox" -> pobox = reader.nextString()
                    "postal" -> postal = reader.nextString()
                    "country" -> country = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            // Building the item before endObject works because add touches no reader state;
            // endObject must still run before the next hasNext.
            list.add(ContactItem.Address(
                    type = type,
                    value = value,
                    subject = subject,
                    street = street,
                    city = city,
                    neighborhood = neighborhood,
                    pobox = pobox,
                    postal = postal,
                    country = country
            ))
            reader.endObject()
        }
        reader.endArray()
        return list
    }

    /**
     * Unlike the other readers, here type may stay null while value defaults to an empty string.
     */
    private fun readInstantMessages(reader: JsonReader): List<ContactItem.InstantMessage> {
        val list = mutableListOf<ContactItem.InstantMessage>()
        reader.beginArray()
        while (reader.hasNext()) {
            var type: String? = null
            var value = ""
            var label: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }
                when (name) {
                    "type" -> type = reader.nextString()
                    "value" -> value = reader.nextString()
                    "label" -> label = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            list.add(ContactItem.InstantMessage(
                    type = type,
                    value = value,
                    label = label
            ))
            reader.endObject()
        }
        reader.endArray()
        return list
    }

    /**
     * Both type and value default to empty strings, so an event object with neither key still
     * yields an Event.
     */
    private fun readEvents(reader: JsonReader): List<ContactItem.Event> {
        val list = mutableListOf<ContactItem.Event>()
        reader.beginArray()
        while (reader.hasNext()) {
            var type = ""
            var value = ""
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }
                when (name) {
                    "type" -> type = reader.nextString()
                    "value" -> value = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            list.add(ContactItem.Event(
                    type = type,
                    value = value
            ))
            reader.endObject()
        }
        reader.endArray()
        return list
    }

    /**
     * The user id key is userId in camelCase, unlike the snake_case keys of the card object; type
     * defaults to an empty string, the rest to null.
     */
    private fun readSocialProfiles(reader: JsonReader): List<ContactItem.SocialProfile> {
        val list = mutableListOf<ContactItem.SocialProfile>()
        reader.beginArray()
        while (reader.hasNext()) {
            var type = ""
            var username: String? = null
            var userId: String? = null
            var url: String? = null
            var label: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue()
                    continue
                }
                when (name) {
                    "userId" -> userId = reader.nextString()
                    "username" -> username = reader.nextString()
                    "url" -> url = reader.nextString()
                    "type" -> type = reader.nextString()
                    "label" -> label = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            list.add(ContactItem.SocialProfile(
                    type = type,
                    label = label,
                    username = username,
                    userId = userId,
                    url = url
            ))
            reader.endObject()
        }
        reader.endArray()
        return list
    }
}
