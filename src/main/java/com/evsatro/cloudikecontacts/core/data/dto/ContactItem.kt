/*
 * Holds one contact as a flat set of optional name, organisation and note strings, plus lists of
 * typed sub-records for phones, e-mails, addresses, messaging handles, events, relations, URLs,
 * SIP addresses and social profiles. Gson maps JSON keys to fields through the SerializedName
 * annotations. The JSON key "card_hash" fills id, while the JSON key "id" fills deviceContactId.
 * Every type here is Parcelable, so a contact can be flattened into a Parcel and rebuilt. Each
 * reading constructor must consume values in exactly the order its writeToParcel produced them,
 * because a Parcel carries no field names.
 */
package com.evsatro.cloudikecontacts.core.data.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so ContactItem() builds a contact with no data at all. A null
 * list and an empty list stay distinct both in the object and through parcelling.
 */
data class ContactItem(
    @SerializedName("card_hash") val id: String? = null,
    @SerializedName("id") val deviceContactId: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("given_name") val givenName: String? = null,
    @SerializedName("additional_name") val additionalName: String? = null,
    @SerializedName("family_name") val familyName: String? = null,
    @SerializedName("yomi_name") val yomiName: String? = null,
    @SerializedName("yomi_given_name") val yomiGivenName: String? = null,
    @SerializedName("yomi_additional_name") val yomiAdditionalName: String? = null,
    @SerializedName("yomi_family_name") val yomiFamilyName: String? = null,
    @SerializedName("yomi_organization") val yomiOrganization: String? = null,
    @SerializedName("prefix") val prefix: String? = null,
    @SerializedName("suffix") val suffix: String? = null,
    @SerializedName("maiden_name") val maidenName: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("initials") val initials: String? = null,
    @SerializedName("short_name") val shortName: String? = null,
    @SerializedName("organization") val organization: String? = null,
    @SerializedName("department") val department: String? = null,
    @SerializedName("job_title") val jobTitle: String? = null,
    @SerializedName("photo") val photo: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("phone_numbers") val phones: List<TypedValue>? = null,
    @SerializedName("email_addresses") val emails: List<TypedValue>? = null,
    @SerializedName("postal_addresses") val postalAddresses: List<Address>? = null,
    @SerializedName("IMPPs") val impps: List<InstantMessage>? = null,
    @SerializedName("events") val events: List<Event>? = null,
    @SerializedName("related_names") val relations: List<TypedValue>? = null,
    @SerializedName("URLs") val urls: List<TypedValue>? = null,
    @SerializedName("sip_addresses") val sipAddresses: List<TypedValue>? = null,
    @SerializedName("social_profiles") val socialProfiles: List<SocialProfile>? = null
) : Parcelable {

    // Each list is stored as a presence flag, followed by its size and items when present.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            // The flag is read first, and MutableList(parcel.readInt()) then reads the size and
            // runs this lambda that many times, one item per call. For example, flag 1 and size 2
            // read two TypedValues. Flag 0 yields null and reads no size. The nine blocks must
            // stay in the same order as in writeToParcel: phones, emails, postalAddresses, impps,
            // events, relations, urls, sipAddresses, socialProfiles.
            TypedValue.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            TypedValue.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            // Each Address consumes nine strings, so a wrong count here would shift every value
            // read after it.
            Address.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            InstantMessage.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            Event.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            TypedValue.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            TypedValue.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            TypedValue.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) {
            SocialProfile.CREATOR.createFromParcel(parcel)
        }
    )

    // Writes the 23 scalar strings in the same order as the primary constructor, then the nine
    // lists. The reading constructor depends on this exact sequence.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(deviceContactId)
        dest.writeString(fullName)
        dest.writeString(givenName)
        dest.writeString(additionalName)
        dest.writeString(familyName)
        dest.writeString(yomiName)
        dest.writeString(yomiGivenName)
        dest.writeString(yomiAdditionalName)
        dest.writeString(yomiFamilyName)
        dest.writeString(yomiOrganization)
        dest.writeString(prefix)
        dest.writeString(suffix)
        dest.writeString(maidenName)
        dest.writeString(nickname)
        dest.writeString(gender)
        dest.writeString(initials)
        dest.writeString(shortName)
        dest.writeString(organization)
        dest.writeString(department)
        dest.writeString(jobTitle)
        dest.writeString(photo)
        dest.writeString(note)
        // An empty list writes flag 1 and size 0 and is read back as an empty list, not as null.
        if (phones == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(phones.size)
            // Items are written inline with no class marker or per-item null flag, so the reader
            // must already know the element type and every element must be non-null.
            for (i in phones) {
                i.writeToParcel(dest, flags)
            }
        }
        if (emails == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(emails.size)
            for (i in emails) {
                i.writeToParcel(dest, flags)
            }
        }
        if (postalAddresses == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(postalAddresses.size)
            for (i in postalAddresses) {
                i.writeToParcel(dest, flags)
            }
        }
        if (impps == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(impps.size)
            for (i in impps) {
                i.writeToParcel(dest, flags)
            }
        }
        if (events == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(events.size)
            for (i in events) {
                i.writeToParcel(dest, flags)
            }
        }
        if (relations == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(relations.size)
            for (i in relations) {
                i.writeToParcel(dest, flags)
            }
        }
        if (urls == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(urls.size)
            for (i in urls) {
                i.writeToParcel(dest, flags)
            }
        }
        if (sipAddresses == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sipAddresses.size)
            for (i in sipAddresses) {
                i.writeToParcel(dest, flags)
            }
        }
        // Social profiles are written last. Any new field has to be added at the same position
        // here and in the reading constructor.
        if (socialProfiles == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(socialProfiles.size)
            for (i in socialProfiles) {
                i.writeToParcel(dest, flags)
            }
        }
    }


    // The parcel holds only strings and ints, so no content flags are reported.
    override fun describeContents(): Int {
        return 0
    }

    // A labelled single value; ContactItem uses it for phones, emails, relations, urls and
    // sipAddresses. Only type is required.
    data class TypedValue(
        @SerializedName("type") val type: String,
        @SerializedName("value") val value: String? = null,
        @SerializedName("primary") val primary: Boolean? = null
    ): Parcelable {
        /**
         * type is non-null, so it is read with !!. primary is a nullable Boolean stored as a
         * presence flag plus a 0/1 value.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0
        )


        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(value)
            // Encoding of primary: null writes [0], true writes [1, 1] and false writes [1, 0].
            // The reading constructor reads the second int only when the first is non-zero.
            if (primary == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(if (primary) 1 else 0)
            }
        }

        /**
         * Shows only type and value, e.g. "(home:555)"; primary is left out, and a null value
         * prints as "null".
         */
        override fun toString(): String {
            return "($type:$value)"
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
         * types are looked up by.
         */
        companion object CREATOR : Parcelable.Creator<TypedValue> {
            override fun createFromParcel(parcel: Parcel): TypedValue {
                return TypedValue(parcel)
            }

            /**
             * Returns an array of the requested size filled with nulls, for the Parcel machinery
             * to fill.
             */
            override fun newArray(size: Int): Array<TypedValue?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    // Postal address with a required type and eight optional parts. All nine are parcelled as
    // plain strings.
    data class Address(
        @SerializedName("type") val type: String,
        @SerializedName("value") val value: String?,
        @SerializedName("street") val street: String?,
        @SerializedName("city") val city: String?,
        @SerializedName("subject") val subject: String?,
        @SerializedName("country") val country: String?,
        @SerializedName("postal") val postal: String?,
        @SerializedName("pobox") val pobox: String?,
        @SerializedName("neighborhood") val neighborhood: String?
    ): Parcelable {
        /**
         * Reads the nine strings in the same order that writeToParcel below writes them, asserting
         * only that type is non-null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(value)
            dest.writeString(street)
            dest.writeString(city)
            dest.writeString(subject)
            dest.writeString(country)
            dest.writeString(postal)
            dest.writeString(pobox)
            dest.writeString(neighborhood)
        }

        /**
         * Used by ContactItem's reading constructor to rebuild each postalAddresses element.
         */
        companion object CREATOR : Parcelable.Creator<Address> {
            override fun createFromParcel(parcel: Parcel): Address {
                return Address(parcel)
            }

            override fun newArray(size: Int): Array<Address?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    // Unlike the other nested types, value is required here while type may be null. That is why
    // the reading constructor applies !! to the second string.
    data class InstantMessage(
        @SerializedName("type") val type: String?,
        @SerializedName("value") val value: String,
        @SerializedName("label") val label: String?,

    ): Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()
        )

        /**
         * Writes three strings with no flags; a null type or label travels as a null string.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(value)
            dest.writeString(label)
        }

        /**
         * Used by ContactItem's reading constructor to rebuild each impps element.
         */
        companion object CREATOR : Parcelable.Creator<InstantMessage> {
            override fun createFromParcel(parcel: Parcel): InstantMessage {
                return InstantMessage(parcel)
            }

            override fun newArray(size: Int): Array<InstantMessage?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    // Both fields are required, so both strings are written and read back with no null handling.
    data class Event(
        @SerializedName("type") val type: String,
        @SerializedName("value") val value: String
    ): Parcelable {
        /**
         * The two reads must stay in type-then-value order to match writeToParcel.
         */
        constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(value)
        }

        /**
         * Used by ContactItem's reading constructor to rebuild each events element.
         */
        companion object CREATOR : Parcelable.Creator<Event> {
            override fun createFromParcel(parcel: Parcel): Event {
                return Event(parcel)
            }

            override fun newArray(size: Int): Array<Event?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    // Social profile with a required type and optional label, username, userId and url, parcelled
    // as five strings.
    data class SocialProfile(
        @SerializedName("type") val type: String,
        @SerializedName("label") val label: String?,
        @SerializedName("username") val username: String?,
        @SerializedName("userId") val userId: String?,
        @SerializedName("url") val url: String?
    ): Parcelable {
        /**
         * Only the first string is asserted non-null. The rest are read in the order label,
         * username, userId, url.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )


        /**
         * This order must match the reading constructor above.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type)
            dest.writeString(label)
            dest.writeString(username)
            dest.writeString(userId)
            dest.writeString(url)
        }

        /**
         * Used by ContactItem's reading constructor to rebuild each socialProfiles element.
         */
        companion object CREATOR : Parcelable.Creator<SocialProfile> {
            override fun createFromParcel(parcel: Parcel): SocialProfile {
                return SocialProfile(parcel)
            }

            override fun newArray(size: Int): Array<SocialProfile?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    // Entry point for rebuilding a whole contact: createFromParcel delegates to the reading
    // constructor, which in turn calls the nested CREATORs for list items.
    companion object CREATOR : Parcelable.Creator<ContactItem> {
        override fun createFromParcel(parcel: Parcel): ContactItem {
            return ContactItem(parcel)
        }

        override fun newArray(size: Int): Array<ContactItem?> {
            return arrayOfNulls(size)
        }
    }
}
