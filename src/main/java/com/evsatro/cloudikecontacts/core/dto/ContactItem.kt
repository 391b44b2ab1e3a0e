/*
 * ContactItem holds one contact record whose fields are mapped to JSON keys through Gson's
 * SerializedName annotations, and it can be flattened into an Android Parcel and rebuilt from one.
 * Five nested types (Address, InstantMessage, Event, SocialProfile, TypedValue) each implement
 * Parcelable in the same way. The outer writeToParcel hands each list item to that item's own
 * writeToParcel, and the outer parcel constructor reads each item back through the matching nested
 * CREATOR. A Parcel stores no field names, so every constructor must read values in exactly the
 * order its writeToParcel writes them. Adding, removing or reordering a field means changing both
 * sides together.
 */
package com.evsatro.cloudikecontacts.core.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The primary constructor takes 22 nullable strings followed by 9 nullable lists. Only gender and
 * socialProfiles have defaults, so Kotlin callers must pass every other argument. The parcel
 * constructor below fills all 31 parameters by position, so the order of this list is part of the
 * parcel format.
 */
data class ContactItem(
    @SerializedName("id")
    val contactId: String?,
    @SerializedName("full_name")
    val fullName: String?,
    @SerializedName("given_name")
    val givenName: String?,
    @SerializedName("additional_name")
    val additionalName: String?,
    @SerializedName("family_name")
    val familyName: String?,
    @SerializedName("yomi_name")
    val yomiName: String?,
    @SerializedName("yomi_given_name")
    val yomiGivenName: String?,
    @SerializedName("yomi_additional_name")
    val yomiAdditionalName: String?,
    @SerializedName("yomi_family_name")
    val yomiFamilyName: String?,
    @SerializedName("yomi_organization")
    val yomiOrganization: String?,
    @SerializedName("prefix")
    val prefix: String?,
    @SerializedName("suffix")
    val suffix: String?,
    @SerializedName("maiden_name")
    val maidenName: String?,
    @SerializedName("nickname")
    val nickname: String?,
    @SerializedName("gender")
    val gender: String? = null,
    @SerializedName("initials")
    val initials: String?,
    @SerializedName("short_name")
    val shortName: String?,
    @SerializedName("organization")
    val organization: String?,
    @SerializedName("department")
    val department: String?,
    @SerializedName("job_title")
    val jobTitle: String?,
    @SerializedName("photo")
    val photo: String?,
    @SerializedName("note")
    val note: String?,
    @SerializedName("phone_numbers")
    val phones: List<TypedValue>?,
    @SerializedName("email_addresses")
    val emails: List<TypedValue>?,
    @SerializedName("postal_addresses")
    val postalAddresses: List<Address>?,
    @SerializedName("IMPPs")
    val impps: List<InstantMessage>?,
    @SerializedName("events")
    val events: List<Event>?,
    @SerializedName("related_names")
    val relations: List<TypedValue>?,
    @SerializedName("URLs")
    val urls: List<TypedValue>?,
    @SerializedName("sip_addresses")
    val sipAddresses: List<TypedValue>?,
    @SerializedName("social_profiles")
    val socialProfiles: List<SocialProfile>? = null,
) : Parcelable {
    // type is the only non-null field here. Every other address part may be null, and writeString
    // and readString carry a null through the parcel unchanged.
    data class Address(
        @SerializedName("type")
        val type: String,
        @SerializedName("value")
        val value: String?,
        @SerializedName("street")
        val street: String?,
        @SerializedName("city")
        val city: String?,
        @SerializedName("subject")
        val subject: String?,
        @SerializedName("country")
        val country: String?,
        @SerializedName("postal")
        val postal: String?,
        @SerializedName("pobox")
        val pobox: String?,
        @SerializedName("neighborhood")
        val neighborhood: String?,
    ) : Parcelable {
        /**
         * The nine reads match the nine writes in writeToParcel, field for field. The !! on the
         * first read means a parcel whose first string is null throws a NullPointerException
         * instead of building an Address with a null type.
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
            parcel.readString(),
        )

        /**
         * Fields are written in constructor order, type first and neighborhood last. The parcel
         * constructor depends on this exact sequence.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(value)
            parcel.writeString(street)
            parcel.writeString(city)
            parcel.writeString(subject)
            parcel.writeString(country)
            parcel.writeString(postal)
            parcel.writeString(pobox)
            parcel.writeString(neighborhood)
        }

        /**
         * Zero tells the framework that the parcel holds no special objects such as file
         * descriptors. The same holds for every type in this file.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android finds a Parcelable's creator through a static field named CREATOR. A companion
         * object with that name provides it.
         */
        companion object CREATOR : Parcelable.Creator<Address> {
            override fun createFromParcel(parcel: Parcel): Address {
                return Address(parcel)
            }

            /**
             * The framework calls this to get a typed array of the requested length, with every
             * slot null until it is filled.
             */
            override fun newArray(size: Int): Array<Address?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Here the non-null field is value, in second position. That is why the parcel constructor
    // applies !! to its second read and not its first.
    data class InstantMessage(
        @SerializedName("type")
        val type: String?,
        @SerializedName("value")
        val value: String,
        @SerializedName("label")
        val label: String?,
    ) : Parcelable {
        /**
         * Reads type, value and label in the order writeToParcel writes them. A null value in the
         * parcel throws at the !!.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(value)
            parcel.writeString(label)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<InstantMessage> {
            override fun createFromParcel(parcel: Parcel): InstantMessage {
                return InstantMessage(parcel)
            }

            override fun newArray(size: Int): Array<InstantMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Both fields are non-null, so a null at either position in the parcel throws while reading.
    data class Event(
        @SerializedName("type")
        val type: String,
        @SerializedName("value")
        val value: String,
    ) : Parcelable {
        /**
         * Two reads, in the same order as the two writes below.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(value)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Event> {
            override fun createFromParcel(parcel: Parcel): Event {
                return Event(parcel)
            }

            override fun newArray(size: Int): Array<Event?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Only type is required. The label, username, userId and url fields may each be null and
    // survive a parcel round trip as null.
    data class SocialProfile(
        @SerializedName("type")
        val type: String,
        @SerializedName("label")
        val label: String?,
        @SerializedName("username")
        val username: String?,
        @SerializedName("userId")
        val userId: String?,
        @SerializedName("url")
        val url: String?,
    ) : Parcelable {
        /**
         * Five reads mirror the five writes in writeToParcel. Only the first read, type, is forced
         * non-null.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(label)
            parcel.writeString(username)
            parcel.writeString(userId)
            parcel.writeString(url)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<SocialProfile> {
            override fun createFromParcel(parcel: Parcel): SocialProfile {
                return SocialProfile(parcel)
            }

            override fun newArray(size: Int): Array<SocialProfile?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * This is the text ContactItem.toString shows for each element of socialProfiles, with all
         * five fields named.
         */
        override fun toString(): String {
            return "SocialProfile(type=$type, label=$label, username=$username, userId=$userId, url=$url)"
        }
    }

    // This wrapper carries phones, emails, relations, URLs and SIP addresses. primary is a
    // nullable Boolean, and a Parcel has no direct null-Boolean encoding, so it is stored as a
    // flag followed by a value.
    data class TypedValue(
        @SerializedName("type")
        val type: String,
        @SerializedName("value")
        val value: String? = null,
        @SerializedName("primary")
        val primary: Boolean? = null,
    ) : Parcelable {
        /**
         * The compact form leaves out primary. TypedValue("mobile", "555", true) prints as
         * (mobile:555), and a null value prints as (mobile:null).
         */
        override fun toString(): String {
            return "($type:$value)"
        }

        /**
         * Kotlin evaluates arguments left to right, so the flag int is read before the value int.
         * Encoded true (1,1) gives true, false (1,0) gives false, and null (0) gives null without
         * reading a second int.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null
        )

        /**
         * Writes type and value, then the primary encoding that the parcel constructor decodes.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(value)
            // A present primary takes two ints: the flag 1, then 1 for true or 0 for false.
            if (primary != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (primary) 1 else 0)
            } else {
                // A null primary takes one int. The reader sees 0 and does not read a second int,
                // which keeps the following fields aligned.
                parcel.writeInt(0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TypedValue> {
            override fun createFromParcel(parcel: Parcel): TypedValue {
                return TypedValue(parcel)
            }

            override fun newArray(size: Int): Array<TypedValue?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Reads the 22 strings first, from contactId through note, then the 9 lists. This is the same
    // order writeToParcel uses. Each list arrives as a presence flag, then a size, then the items.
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
        parcel.let { p ->
            val exists = p.readInt()
            // A zero flag means the list was null. A list written as present but empty (flag 1,
            // size 0) comes back as an empty ArrayList, so null and empty stay distinct.
            if (exists != 0) {
                // The size is read only when the flag is set, matching the writer, which writes a
                // size only for a non-null list.
                val size = p.readInt()
                // The ArrayList is created with the known size as its capacity, so adding the
                // items never has to grow it.
                ArrayList<TypedValue>(size).apply {
                    repeat(size) {
                        // Each item reads exactly the fields it wrote, so the next item, and then
                        // the next list, starts right where this one ends.
                        add(TypedValue.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The second list is emails, which is also made of TypedValue items.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<TypedValue>(size).apply {
                    repeat(size) {
                        add(TypedValue.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The third list is postalAddresses, read through Address.CREATOR.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<Address>(size).apply {
                    repeat(size) {
                        add(Address.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The fourth list is impps, read through InstantMessage.CREATOR.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<InstantMessage>(size).apply {
                    repeat(size) {
                        add(InstantMessage.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The fifth list is events, read through Event.CREATOR.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<Event>(size).apply {
                    repeat(size) {
                        add(Event.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The sixth list is relations, made of TypedValue items.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<TypedValue>(size).apply {
                    repeat(size) {
                        add(TypedValue.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The seventh list is urls, made of TypedValue items.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<TypedValue>(size).apply {
                    repeat(size) {
                        add(TypedValue.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The eighth list is sipAddresses, made of TypedValue items.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<TypedValue>(size).apply {
                    repeat(size) {
                        add(TypedValue.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }, parcel.let { p ->
            val exists = p.readInt()
            // The ninth and last list is socialProfiles, read through SocialProfile.CREATOR.
            if (exists != 0) {
                val size = p.readInt()
                ArrayList<SocialProfile>(size).apply {
                    repeat(size) {
                        add(SocialProfile.CREATOR.createFromParcel(p))
                    }
                }
            } else null
        }
    )

    // The 22 strings are written first, in constructor order, and may be null. The nine lists
    // follow.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contactId)
        parcel.writeString(fullName)
        parcel.writeString(givenName)
        parcel.writeString(additionalName)
        parcel.writeString(familyName)
        parcel.writeString(yomiName)
        parcel.writeString(yomiGivenName)
        parcel.writeString(yomiAdditionalName)
        parcel.writeString(yomiFamilyName)
        parcel.writeString(yomiOrganization)
        parcel.writeString(prefix)
        parcel.writeString(suffix)
        parcel.writeString(maidenName)
        parcel.writeString(nickname)
        parcel.writeString(gender)
        parcel.writeString(initials)
        parcel.writeString(shortName)
        parcel.writeString(organization)
        parcel.writeString(department)
        parcel.writeString(jobTitle)
        parcel.writeString(photo)
        parcel.writeString(note)
        // Each list is written as a presence flag, followed by its size and items when present
        if (phones != null) {
            // The flag 1 marks a non-null list. For example, two phones are written as 1, 2, then
            // each phone's fields.
            parcel.writeInt(1)
            // The size goes before the items so the reader knows how many items to decode.
            parcel.writeInt(phones.size)
            for (value in phones) {
                // Items are written inline by their own writeToParcel. No class name is stored, so
                // the reader must know which type sits at each position.
                value.writeToParcel(parcel, 0)
            }
        } else {
            // A null list takes a single 0 with no size.
            parcel.writeInt(0)
        }
        if (emails != null) {
            parcel.writeInt(1)
            parcel.writeInt(emails.size)
            for (value in emails) {
                value.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        // Addresses use the same flag-size-items layout, with Address's nine-string encoding for
        // each item.
        if (postalAddresses != null) {
            parcel.writeInt(1)
            parcel.writeInt(postalAddresses.size)
            for (address in postalAddresses) {
                address.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        // Instant messages use the same layout, with three strings per item.
        if (impps != null) {
            parcel.writeInt(1)
            parcel.writeInt(impps.size)
            for (message in impps) {
                message.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        // Events use the same layout, with two strings per item.
        if (events != null) {
            parcel.writeInt(1)
            parcel.writeInt(events.size)
            for (event in events) {
                event.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (relations != null) {
            parcel.writeInt(1)
            parcel.writeInt(relations.size)
            for (value in relations) {
                value.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (urls != null) {
            parcel.writeInt(1)
            parcel.writeInt(urls.size)
            for (value in urls) {
                value.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        if (sipAddresses != null) {
            parcel.writeInt(1)
            parcel.writeInt(sipAddresses.size)
            for (value in sipAddresses) {
                value.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
        // socialProfiles is written last, so the reader's final let block decodes it.
        if (socialProfiles != null) {
            parcel.writeInt(1)
            parcel.writeInt(socialProfiles.size)
            for (profile in socialProfiles) {
                profile.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    // No file descriptors or other special objects are written.
    override fun describeContents(): Int {
        return 0
    }

    // Every field is listed. contactId is shown under the label id, and each list prints its
    // elements through their own toString, for example phones=[(mobile:555)].
    override fun toString(): String {
        return "ContactItem(id=$contactId, fullName=$fullName, givenName=$givenName, additionalName=$additionalName, familyName=$familyName, yomiName=$yomiName, yomiGivenName=$yomiGivenName, yomiAdditionalName=$yomiAdditionalName, yomiFamilyName=$yomiFamilyName, yomiOrganization=$yomiOrganization, prefix=$prefix, suffix=$suffix, maidenName=$maidenName, nickname=$nickname, gender=$gender, initials=$initials, shortName=$shortName, organization=$organization, department=$department, jobTitle=$jobTitle, photo=$photo, note=$note, phones=$phones, emails=$emails, postalAddresses=$postalAddresses, impps=$impps, events=$events, relations=$relations, urls=$urls, sipAddresses=$sipAddresses, socialProfiles=$socialProfiles)"
    }

    // Rebuilding goes through the parcel constructor, so it depends on the field order that
    // writeToParcel uses.
    companion object CREATOR : Parcelable.Creator<ContactItem> {
        override fun createFromParcel(parcel: Parcel): ContactItem {
            return ContactItem(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null, for the framework to fill.
         */
        override fun newArray(size: Int): Array<ContactItem?> {
            return arrayOfNulls(size)
        }
    }
}
