/*
 * Holds the body of a book-creation request; Gson writes the private id and name under the JSON
 * keys book_id and name. Equality, hashing and the text form all cover both fields.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

class BookCreateReq(
    @SerializedName("book_id") private val id: String,
    @SerializedName("name") private val name: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookCreateReq) return false
        if (id != other.id) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "BookCreateReq(id=$id, name=$name)"
    }
}
