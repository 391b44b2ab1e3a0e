/*
 * Holds one contact as plain mutable data: account fields, name and phonetic name parts,
 * organization fields, a note and photo bytes, plus lists of nested immutable records for phones,
 * emails, URLs, relations, messaging handles, events, SIP addresses and postal addresses. Callers
 * fill the fields and lists directly, since nothing here reads or writes storage.
 */
package com.evsatro.cloudikecontacts.core.tools

/**
 * The generated copy() is shallow, so a copy shares the same ArrayList instances and photo array.
 * The generated equals compares photo by array reference, not by its bytes.
 */
data class NativeContact(
    var accountName: String? = null,
    var accountType: String? = null,
    var id: String? = null,

    var displayName: String? = null,
    var givenName: String? = null,
    var familyName: String? = null,
    var prefix: String? = null,
    var middleName: String? = null,
    var suffix: String? = null,

    var phoneticName: String? = null,

    var phoneticGivenName: String? = null,
    var phoneticMiddleName: String? = null,
    var phoneticFamilyName: String? = null,

    var phoneticOrganizationName: String? = null,

    var nickname: String? = null,
    var maidenName: String? = null,

    var initials: String? = null,
    var shortName: String? = null,

    var company: String? = null,
    var department: String? = null,
    var jobTitle: String? = null,

    var note: String? = null,
    var photo: ByteArray? = null,

    var phones: ArrayList<Phone> = ArrayList(),
    var emails: ArrayList<Email> = ArrayList(),
    var urls: ArrayList<Url> = ArrayList(),
    var relations: ArrayList<Relation> = ArrayList(),
    var impps: ArrayList<Impp> = ArrayList(),
    var events: ArrayList<Event> = ArrayList(),
    var sipAddresses: ArrayList<Sip> = ArrayList(),
    var postalAddresses: ArrayList<PostalAddress> = ArrayList()
) {
    /**
     * Unlike Url and the later records, value here may be null. The type defaults to 0 when it is
     * not given.
     */
    data class Phone(
        val type: Int = 0,
        val value: String? = null,
        val label: String? = null,
        val isPrimary: Boolean = false,
        val isSuperPrimary: Boolean = false
    )

    data class Email(
        val type: Int = 0,
        val value: String? = null,
        val label: String? = null,
        val isPrimary: Boolean = false,
        val isSuperPrimary: Boolean = false
    )

    data class Url(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    data class Relation(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    /**
     * Carries both a numeric protocol and a separate customProtocol string. This class neither
     * links them nor checks them.
     */
    data class Impp(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null,
        val protocol: Int = 0,
        val customProtocol: String? = null
    )

    data class Event(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    data class Sip(
        val type: Int = 0,
        val value: String = "",
        val label: String? = null
    )

    /**
     * Every part is nullable, and formattedAddress is stored beside the separate parts, not built
     * from them.
     */
    data class PostalAddress(
        val type: Int = 0,
        val formattedAddress: String? = null,
        val label: String? = null,
        val street: String? = null,
        val pobox: String? = null,
        val neighborhood: String? = null,
        val city: String? = null,
        val region: String? = null,
        val postcode: String? = null,
        val country: String? = null
    )
}
