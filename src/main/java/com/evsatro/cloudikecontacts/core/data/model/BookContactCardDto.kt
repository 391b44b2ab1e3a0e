/*
 * Pairs a hash string with a contact card record whose Gson names map the JSON keys version,
 * created, updated, deleted and card; only deleted is declared nullable.
 */
package com.evsatro.cloudikecontacts.core.data.model

import com.evsatro.cloudikecontacts.core.data.dto.ContactItem
import com.google.gson.annotations.SerializedName

data class BookContactCardDto(
    val hash: String,
    val bookCard: BookCard
) {
    data class BookCard(
        @SerializedName("version")
        val version: Int,

        @SerializedName("created")
        val created: String,

        @SerializedName("updated")
        val updated: String,

        @SerializedName("deleted")
        val deleted: String?,

        @SerializedName("card")
        val card: ContactItem
    )
}
