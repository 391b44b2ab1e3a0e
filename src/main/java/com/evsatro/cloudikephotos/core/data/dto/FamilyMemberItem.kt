/*
 * Carries one family member's identity, family and role, and lets Android pass it between
 * components as a Parcel. writeToParcel and createItem must handle the fields in the same order:
 * id, name, userId, familyId, then role. The role travels as its enum constant name, such as
 * "OWNER", and not as its lowercase value, so the reading side uses Role.valueOf rather than
 * parse.
 */
package com.evsatro.cloudikephotos.core.data.dto

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

data class FamilyMemberItem(
    val id: String,
    val name: String,
    val userId: Long,
    val familyId: String,
    val role: Role
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeLong(userId)
        dest.writeString(familyId)
        dest.writeString(role.name)
    }

    override fun describeContents(): Int = 0

    enum class Role(val value: String) {
        OWNER("owner"),
        MEMBER("member"),
        VIEWER("viewer");

        companion object {
            // Unknown values fall back to the least privileged role
            fun parse(str: String): Role {
                // Locale.ROOT keeps the lowercasing the same on every device language, so "Owner"
                // becomes "owner" and matches OWNER.
                val s = str.lowercase(Locale.ROOT)
                for (item in values()) {
                    if (s == item.value) return item
                }
                return VIEWER
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<FamilyMemberItem> {
        override fun createFromParcel(parcel: Parcel): FamilyMemberItem = createItem(parcel)

        override fun newArray(size: Int): Array<FamilyMemberItem?> = createArray(size)


        /**
         * Kotlin evaluates these named arguments top to bottom, so their order must match the
         * order of writes in writeToParcel.
         */
        private fun createItem(parcel: Parcel): FamilyMemberItem {
            return FamilyMemberItem(
                id = parcel.readString()!!,
                name = parcel.readString()!!,
                userId = parcel.readLong(),
                familyId = parcel.readString()!!,
                role = Role.valueOf(parcel.readString()!!)
            )
        }

        private fun createArray(size: Int): Array<FamilyMemberItem?> {
            return arrayOfNulls(size)
        }
    }
}
