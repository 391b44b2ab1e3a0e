/*
 * Copies a list of ContactItem records into the device contacts provider, creating one raw contact
 * per item. saveContacts walks the items in order, and saveContact turns each item's fields into
 * unbuilt insert builders for data rows. applyOperations inserts the raw contact row on its own,
 * then stamps the new raw contact id onto every data builder and applies them in chunks.
 * writeContactPhoto then writes any decoded photo. Progress is emitted as the fraction of items
 * done, and a failed item or an interruption stops the run with false.
 */
package com.evsatro.cloudikecontacts.core.tools

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Im
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Relation
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.util.Base64
import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.evsatro.cloudikecontacts.core.tools.TypeConverter.findTypeId
import com.evsatro.logging.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Uses the context only for its contentResolver, and checks the interruption controller once after
 * each saved item.
 */
class ContactsCreator(
    private val context: Context,
    private val interruptedController: InterruptionController
) {

    /**
     * Maximum number of data-row operations per applyBatch call; for example, 950 rows become
     * chunks of 400, 400 and 150, so three calls follow the raw contact insert.
     */
    private val batchSize = 400

    /**
     * A PublishSubject does not replay, so a subscriber only sees fractions emitted after it
     * subscribes; progress exposes it read-only as an Observable.
     */
    private val progressSubject = PublishSubject.create<Float>()
    val progress: Observable<Float> = progressSubject

    /**
     * Returns true only when every item saved and no interruption was seen; an empty list returns
     * true without emitting progress. Items saved before a failure are not removed by this method.
     */
    fun saveContacts(cards: List<ContactItem>): Boolean {
        val size = cards.size
        var counter = 0
        cards.forEach {
            // The counter is raised before saving, so the reported value counts the item just
            // handled.
            counter++
            if (!saveContact(it)) {
                return false
            }
            // Interruption is checked after the item is written, so the current contact stays
            // saved but no progress is emitted for it.
            if (interruptedController.isInterrupted()) {
                return false
            }
            // For example, the third of four items emits 3 / 4 = 0.75, and the last item emits
            // 1.0.
            reportProgress(counter, size)
        }
        return true
    }

    private fun reportProgress(counter: Int, size: Int) {
        // Only called inside the loop, so size is at least 1 and the division never divides by
        // zero.
        progressSubject.onNext(counter.toFloat() / size)
    }

    /**
     * Builds all data-row builders for one item, always including a StructuredName row even when
     * every name field is empty, and returns false if the provider batch throws.
     */
    private fun saveContact(item: ContactItem): Boolean {
        val operations = mutableListOf<ContentProviderOperation.Builder>()
        // Null account type and name make a raw contact not tied to any sync account, and default
        // aggregation lets the provider join it with matching contacts. This operation is built
        // now because it needs no id from elsewhere.
        val topOperation = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, null as String?)
            .withValue(RawContacts.ACCOUNT_NAME, null as String?)
            .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT)
            .build()
        val nameOperation = buildNameOperation(item)
        operations.add(nameOperation)
        // Only phones and emails drop entries whose value is null or empty; the postal, event,
        // SIP, relation and URL lists are added unfiltered.
        item.phones?.filter { it.value.isNullOrEmpty().not() }?.ifNotEmpty {
            operations.addAll(it.map { buildPhoneOperation(it) })
        }
        item.emails?.filter { it.value.isNullOrEmpty().not() }?.ifNotEmpty {
            operations.addAll(it.map { buildEmailOperation(it) })
        }
        buildOrganizationOperation(item)?.let { operations.add(it) }
        buildNicknameOperations(item)?.let { operations.addAll(it) }
        item.note.ifNotBlank { operations.add(buildNoteOperation(it)) }
        // The instant-message list can be empty here, because entries without a label were
        // dropped; ifNotEmpty then skips it.
        buildInstantMessageOperations(item)?.ifNotEmpty { operations.addAll(it) }
        item.postalAddresses?.ifNotEmpty {
            operations.addAll(it.map { buildPostalAddressOperation(it) })
        }
        item.events?.ifNotEmpty {
            operations.addAll(it.map { buildEventOperation(it) })
        }
        item.sipAddresses?.ifNotEmpty {
            operations.addAll(it.map { buildSipAddressOperation(it) })
        }
        item.relations?.ifNotEmpty {
            operations.addAll(it.map { buildRelationOperation(it) })
        }
        item.urls?.ifNotEmpty {
            operations.addAll(it.map { buildWebsiteOperation(it) })
        }
        // Exceptions from either provider batch are logged and turned into false. If the raw
        // contact insert succeeded but a later chunk threw, the rows already applied are left in
        // place.
        return try {
            val result = applyOperations(topOperation, operations)
            writeContactPhoto(result, item.photo)
            true
        } catch (e: Exception) {
            Logger.getDefaultLogger().debug(TAG, "error saving contacts", e)
            false
        }
    }

    /**
     * Returns the raw contact result at index 0, followed by the data-row results in the order the
     * builders were added.
     */
    private fun applyOperations(
        topOperation: ContentProviderOperation,
        operations: MutableList<ContentProviderOperation.Builder>
    ): MutableList<ContentProviderResult> {
        val result = mutableListOf<ContentProviderResult>()
        // The raw contact is inserted first so its id can be attached to the data rows
        val topResults = context.contentResolver
            .applyBatch(ContactsContract.AUTHORITY, arrayListOf(topOperation))
        // applyBatch returns one result per operation, so index 0 is the single raw contact
        // insert, whose uri ends with the new row id.
        val topResult = topResults[0]
        result.add(topResult)
        if (operations.isEmpty()) {
            return result
        }
        // The id is kept as the last path segment string; for example, ".../raw_contacts/57" gives
        // "57", which is written into RAW_CONTACT_ID. A null uri leaves path null.
        val path = topResult.uri?.lastPathSegment
        // Data rows are applied in chunks of batchSize
        val chunks = operations.chunked(batchSize)
        chunks.forEach { chunk ->
            val batchOperations = arrayListOf<ContentProviderOperation>()
            chunk.forEach {
                // withValue changes the builder itself, so the id is set before build() turns it
                // into an immutable operation.
                val operation = it.withValue(ContactsContract.Data.RAW_CONTACT_ID, path).build()
                batchOperations.add(operation)
            }
            val batchResults =
                context.contentResolver.applyBatch(ContactsContract.AUTHORITY, batchOperations)
            result.addAll(batchResults)
        }
        return result
    }

    /**
     * Reads only the first result, which applyOperations guarantees is the raw contact insert. Any
     * failure while writing the photo is logged and does not fail the contact.
     */
    private fun writeContactPhoto(result: MutableList<ContentProviderResult>, photo: String?) {
        if (photo.isNullOrEmpty()) {
            return
        }
        val uri = result[0].uri ?: return
        // parseId reads the trailing number of the raw contact uri, so this holds a raw contact
        // id, not an aggregate contact id.
        val contactId = ContentUris.parseId(uri)
        // Builds raw_contacts/<id>/display_photo; the provider takes full-size photos as bytes
        // written through a file descriptor opened on this uri.
        val photoUri = Uri.withAppendedPath(
            ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId),
            Contacts.Photo.DISPLAY_PHOTO
        )
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below logs, so a
            // bad photo leaves the contact saved without a picture.
            val decoded = Base64.decode(photo, Base64.NO_WRAP)
            val fd = context.contentResolver.openAssetFileDescriptor(photoUri, "rw")
            // A null descriptor throws NullPointerException into the same catch. The use blocks
            // close the stream and the descriptor even when write throws.
            fd!!.use { descriptor ->
                descriptor.createOutputStream().use { output -> output.write(decoded) }
            }
        } catch (e: java.lang.Exception) {
            Logger.getDefaultLogger().debug(TAG, "writeContactPhoto> error write contact photo", e)
        }
    }

    /**
     * Each name part is set only when non-empty; the yomi fields map to the phonetic columns and
     * fullName to DISPLAY_NAME.
     */
    private fun buildNameOperation(item: ContactItem): ContentProviderOperation.Builder {
        val nameOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
        item.fullName.ifNotBlank {
            nameOperation.withValue(StructuredName.DISPLAY_NAME, it)
        }
        item.givenName.ifNotBlank {
            nameOperation.withValue(StructuredName.GIVEN_NAME, it)
        }
        item.additionalName.ifNotBlank {
            nameOperation.withValue(StructuredName.MIDDLE_NAME, it)
        }
        item.familyName.ifNotBlank {
            nameOperation.withValue(StructuredName.FAMILY_NAME, it)
        }
        item.yomiGivenName.ifNotBlank {
            nameOperation.withValue(StructuredName.PHONETIC_GIVEN_NAME, it)
        }
        item.yomiAdditionalName.ifNotBlank {
            nameOperation.withValue(StructuredName.PHONETIC_MIDDLE_NAME, it)
        }
        item.yomiFamilyName.ifNotBlank {
            nameOperation.withValue(StructuredName.PHONETIC_FAMILY_NAME, it)
        }
        item.prefix.ifNotBlank {
            nameOperation.withValue(StructuredName.PREFIX, it)
        }
        item.suffix.ifNotBlank {
            nameOperation.withValue(StructuredName.SUFFIX, it)
        }
        return nameOperation
    }

    private fun buildPhoneOperation(value: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val phoneOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
        // findTypeId returns a pair whose first element is the provider type id and whose second
        // is the label. The label is written only when the type is custom.
        val typeId = findTypeId(value.type, TypeConverter.Scope.phone)
        // A missing primary flag is stored as 0, meaning not primary.
        val primary = (value.primary ?: false)
        phoneOperation
            .withValue(Phone.NUMBER, value.value)
            .withValue(Phone.TYPE, typeId.first)
            .withValue(Phone.IS_PRIMARY, if (primary) 1 else 0)
        if (typeId.first.isCustomType()) {
            phoneOperation.withValue(Phone.LABEL, typeId.second)
        }
        return phoneOperation
    }

    private fun buildEmailOperation(value: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val emailOperation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
        val typeId = findTypeId(value.type, TypeConverter.Scope.email)
        emailOperation
            .withValue(Email.ADDRESS, value.value)
            .withValue(Email.TYPE, typeId.first)
        if (typeId.first.isCustomType()) {
            emailOperation.withValue(Email.LABEL, typeId.second)
        }
        return emailOperation
    }

    /**
     * Returns null when all four organization fields are null or empty, so no empty Organization
     * row is inserted. Otherwise one row carries whichever fields are present.
     */
    private fun buildOrganizationOperation(item: ContactItem): ContentProviderOperation.Builder? {
        if (item.organization.isNullOrEmpty()
            && item.department.isNullOrEmpty()
            && item.jobTitle.isNullOrEmpty()
            && item.yomiOrganization.isNullOrEmpty()
        ) {
            return null
        }
        val organizationOperation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
        item.organization.ifNotBlank {
            organizationOperation.withValue(Organization.COMPANY, it)
        }
        item.department.ifNotBlank {
            organizationOperation.withValue(Organization.DEPARTMENT, it)
        }
        item.jobTitle.ifNotBlank {
            organizationOperation.withValue(Organization.TITLE, it)
        }
        item.yomiOrganization.ifNotBlank {
            organizationOperation.withValue(Organization.PHONETIC_NAME, it)
        }
        return organizationOperation
    }

    /**
     * Gives each present name variant its own Nickname row, tagged with its type, in the order
     * nickname, maiden, short, initials. The guard and ifNotBlank use the same empty test, so a
     * non-null result holds at least one builder.
     */
    private fun buildNicknameOperations(item: ContactItem): MutableList<ContentProviderOperation.Builder>? {
        if (item.nickname.isNullOrEmpty()
            && item.maidenName.isNullOrEmpty()
            && item.initials.isNullOrEmpty()
            && item.shortName.isNullOrEmpty()
        ) {
            return null
        }
        val operations = mutableListOf<ContentProviderOperation.Builder>()
        item.nickname.ifNotBlank {
            operations.add(buildNicknameOperation(it, Nickname.TYPE_DEFAULT))
        }
        item.maidenName.ifNotBlank {
            operations.add(buildNicknameOperation(it, Nickname.TYPE_MAIDEN_NAME))
        }
        item.shortName.ifNotBlank {
            operations.add(buildNicknameOperation(it, Nickname.TYPE_SHORT_NAME))
        }
        item.initials.ifNotBlank {
            operations.add(buildNicknameOperation(it, Nickname.TYPE_INITIALS))
        }
        return operations
    }

    private fun buildNicknameOperation(
        value: String,
        type: Int
    ): ContentProviderOperation.Builder {
        val nicknameOperation = ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
        nicknameOperation.withValue(Nickname.NAME, value)
            .withValue(Nickname.TYPE, type)
        return nicknameOperation
    }

    private fun buildNoteOperation(value: String): ContentProviderOperation.Builder {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
            .withValue(Note.NOTE, value)
    }

    /**
     * Returns null for a missing or empty impps list; entries that build nothing are skipped.
     */
    private fun buildInstantMessageOperations(item: ContactItem): MutableList<ContentProviderOperation.Builder>? {
        val im = item.impps
        if (im.isNullOrEmpty()) {
            return null
        }
        return mutableListOf<ContentProviderOperation.Builder>().apply {
            im.forEach {
                buildInstantMessageOperation(it)?.let { builder -> add(builder) }
            }
        }
    }

    private fun buildInstantMessageOperation(message: ContactItem.InstantMessage): ContentProviderOperation.Builder? {
        // The label selects the protocol, so an entry without one produces no row.
        if (message.label.isNullOrEmpty()) {
            return null
        }
        val operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
        val protocol = findTypeId(message.label, TypeConverter.Scope.ImProtocol)
        operation.withValue(Im.DATA, message.value)
            .withValue(Im.PROTOCOL, protocol.first)
        val type = message.type
        // A missing type falls back to TYPE_OTHER; a known type is stored as its id, with its
        // label only when that id is custom.
        if (type.isNullOrEmpty()) {
            operation.withValue(Im.TYPE, Im.TYPE_OTHER)
        } else {
            val typeId = findTypeId(type, TypeConverter.Scope.ImType)
            operation.withValue(Im.TYPE, typeId.first)
            if (typeId.first.isCustomType()) {
                operation.withValue(Im.LABEL, typeId.second)
            }
        }
        // For a custom protocol, the protocol's own name from the converter goes into
        // CUSTOM_PROTOCOL.
        if (protocol.first == Im.PROTOCOL_CUSTOM) {
            operation.withValue(Im.CUSTOM_PROTOCOL, protocol.second)
        }
        return operation
    }

    private fun buildPostalAddressOperation(address: ContactItem.Address): ContentProviderOperation.Builder {
        val operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE)
        // The type is always written; the address subject field is stored as REGION, and each
        // other part only when non-empty.
        val typeId = findTypeId(address.type, TypeConverter.Scope.address)
        operation.withValue(StructuredPostal.TYPE, typeId.first)
        address.street.ifNotBlank {
            operation.withValue(StructuredPostal.STREET, it)
        }
        address.city.ifNotBlank {
            operation.withValue(StructuredPostal.CITY, it)
        }
        address.subject.ifNotBlank {
            operation.withValue(StructuredPostal.REGION, it)
        }
        address.country.ifNotBlank {
            operation.withValue(StructuredPostal.COUNTRY, it)
        }
        address.postal.ifNotBlank {
            operation.withValue(StructuredPostal.POSTCODE, it)
        }
        address.pobox.ifNotBlank {
            operation.withValue(StructuredPostal.POBOX, it)
        }
        address.neighborhood.ifNotBlank {
            operation.withValue(StructuredPostal.NEIGHBORHOOD, it)
        }
        if (typeId.first.isCustomType()) {
            operation.withValue(StructuredPostal.LABEL, typeId.second)
        }
        return operation
    }

    /**
     * The event value is passed unchanged into START_DATE, with no date parsing or reformatting.
     */
    private fun buildEventOperation(event: ContactItem.Event): ContentProviderOperation.Builder {
        val operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
        val typeId = findTypeId(event.type, TypeConverter.Scope.event)
        operation
            .withValue(Event.START_DATE, event.value)
            .withValue(Event.TYPE, typeId.first)
        if (typeId.first.isCustomType()) {
            operation.withValue(Event.LABEL, typeId.second)
        }
        return operation
    }

    private fun buildSipAddressOperation(value: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val sipOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
        val typeId = findTypeId(value.type, TypeConverter.Scope.sip)
        sipOperation
            .withValue(SipAddress.SIP_ADDRESS, value.value)
            .withValue(SipAddress.TYPE, typeId.first)
        if (typeId.first.isCustomType()) {
            sipOperation.withValue(SipAddress.LABEL, typeId.second)
        }
        return sipOperation
    }

    private fun buildRelationOperation(value: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val relationOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE)
        val typeId = findTypeId(value.type, TypeConverter.Scope.relation)
        relationOperation
            .withValue(Relation.NAME, value.value)
            .withValue(Relation.TYPE, typeId.first)
        if (typeId.first.isCustomType()) {
            relationOperation.withValue(Relation.LABEL, typeId.second)
        }
        return relationOperation
    }

    private fun buildWebsiteOperation(value: ContactItem.TypedValue): ContentProviderOperation.Builder {
        val websiteOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
        val typeId = findTypeId(value.type, TypeConverter.Scope.url)
        websiteOperation
            .withValue(Website.URL, value.value)
            .withValue(Website.TYPE, typeId.first)
        if (typeId.first.isCustomType()) {
            websiteOperation.withValue(Website.LABEL, typeId.second)
        }
        return websiteOperation
    }


    /**
     * Despite its name, this checks only null or empty, so a string of spaces still runs the
     * block. After the check, the receiver is smart-cast to a non-null String.
     */
    private inline fun String?.ifNotBlank(thatFun: (it: String) -> Unit) {
        if (this.isNullOrEmpty()) {
            return
        }
        thatFun(this)
    }

    /**
     * Runs the block only for a non-empty list, so callers add nothing when every entry was
     * filtered out.
     */
    private inline fun <T> List<T>.ifNotEmpty(thatFun: (List<T>) -> Unit) {
        if (this.isEmpty()) {
            return
        }
        thatFun(this)
    }

    /**
     * True only for 0, which is TYPE_CUSTOM in the ContactsContract type columns; a null id gives
     * false, so no label is written for it.
     */
    private fun Int?.isCustomType() = this == 0

    companion object {
        /**
         * Log tag used by both error-logging calls in this class.
         */
        private const val TAG = "ContactsCreator"
    }

}
