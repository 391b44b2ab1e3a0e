/*
 * Models a book as Gson reads it from JSON. Timestamps stay raw strings, and the optional nested
 * Links block holds LinkDto entries. Equality and hashing compare every field, including the
 * nested links, so two instances match only when all values agree. The toBookItem extension in
 * BookMapping turns this into a BookItem.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * cardsUpdatedAt and _links are the only nullable properties, and equals and hashCode allow for
 * their nulls. The two counts are plain Int values.
 */
class BookDto(
    @SerializedName("book_id") val bookId: String,
    @SerializedName("name") val name: String,
    @SerializedName("created") val createdAt: String,
    @SerializedName("updated") val updatedAt: String,
    @SerializedName("cards_updated") val cardsUpdatedAt: String?,
    @SerializedName("cards_count") val cardsCount: Int,
    @SerializedName("cards_deleted_count") val deletedCardsCount: Int,
    @SerializedName("_links") val _links: Links?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookDto) return false
        if (bookId != other.bookId) return false
        if (name != other.name) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (cardsUpdatedAt != other.cardsUpdatedAt) return false
        if (cardsCount != other.cardsCount) return false
        if (deletedCardsCount != other.deletedCardsCount) return false
        if (_links != other._links) return false
        return true
    }

    /**
     * Folds each field in with result = 31 * result + hash, in the same order equals checks them.
     * A null cardsUpdatedAt or _links adds 0, which keeps the hash consistent with equals.
     */
    override fun hashCode(): Int {
        var result = bookId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + updatedAt.hashCode()
        result = 31 * result + (cardsUpdatedAt?.hashCode() ?: 0)
        result = 31 * result + cardsCount.hashCode()
        result = 31 * result + deletedCardsCount.hashCode()
        result = 31 * result + (_links?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The text uses the labels id and links instead of the property names bookId and _links.
        return "BookDto(id=$bookId, name=$name, " +
                "createdAt=$createdAt, updatedAt=$updatedAt, " +
                "cardsUpdatedAt=$cardsUpdatedAt, cardsCount=$cardsCount, deletedCardsCount=$deletedCardsCount, " +
                "links=$_links)"
    }


    /**
     * Groups the hypermedia links of a book, and any entry may be absent. toBookItem reads only
     * self and uncompletedUpdates. The private updates link still takes part in equals, hashCode
     * and toString.
     */
    class Links(
        @SerializedName("self") val self: LinkDto?,
        @SerializedName("data") val data: LinkDto?,
        @SerializedName("updates") private val updates: LinkDto?,
        @SerializedName("uncompleted_updates") val uncompletedUpdates: LinkDto?,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Links) return false
            if (self != other.self) return false
            if (data != other.data) return false
            if (updates != other.updates) return false
            if (uncompletedUpdates != other.uncompletedUpdates) return false
            return true
        }

        /**
         * Starts from 0 when self is null, so a Links with every entry null hashes to 0.
         */
        override fun hashCode(): Int {
            var result = self?.hashCode() ?: 0
            result = 31 * result + (data?.hashCode() ?: 0)
            result = 31 * result + (updates?.hashCode() ?: 0)
            result = 31 * result + (uncompletedUpdates?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Links(self=$self, data=$data, updates=$updates, uncompletedUpdates=$uncompletedUpdates)"
        }
    }
}
