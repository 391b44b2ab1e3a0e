/*
 * Holds the server's reply about a book update: its state, timestamps, a status result and an
 * optional self link. isDone and updateId derive the values callers test from the raw state string
 * and link. Equality and hashing cover every field, including the nested Result and Links.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

class BookUpdateResp(
    @SerializedName("state") val state: String,
    @SerializedName("created") val createdAt: String,
    @SerializedName("updated") private val updatedAt: String,
    @SerializedName("result") val result: Result,
    @SerializedName("_links") private val links: Links?,
) {

    /**
     * Only the exact string "done" counts. Any other state, including a different letter case,
     * reads as not done.
     */
    val isDone: Boolean
        get() = (state == "done")

    /**
     * The id is taken from the self href, e.g. "books/7/updates/42/" becomes "42/" after
     * substringAfter and then "42". A missing links, self or href gives "". An href without
     * "updates/" is returned whole, because substringAfter then yields the full string.
     */
    val updateId: String
        get() = links?.self?.href?.substringAfter("updates/")?.removeSuffix("/") ?: ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookUpdateResp) return false
        if (state != other.state) return false
        if (createdAt != other.createdAt) return false
        if (updatedAt != other.updatedAt) return false
        if (result != other.result) return false
        if (links != other.links) return false
        return true
    }

    /**
     * The local is named result1 because result is already a property. A local named result would
     * shadow it, and result.hashCode() would then hash the local Int instead.
     */
    override fun hashCode(): Int {
        var result1 = state.hashCode()
        result1 = 31 * result1 + createdAt.hashCode()
        result1 = 31 * result1 + updatedAt.hashCode()
        result1 = 31 * result1 + result.hashCode()
        result1 = 31 * result1 + (links?.hashCode() ?: 0)
        return result1
    }

    override fun toString(): String {
        return "BookUpdateResp(state=$state, createdAt=$createdAt, updatedAt=$updatedAt, result=$result, links=$links)"
    }


    /**
     * Carries the numeric status and a private code. Both take part in equality.
     */
    class Result(
        @SerializedName("status") val status: Int,
        @SerializedName("code") private val code: String,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Result) return false
            if (status != other.status) return false
            if (code != other.code) return false
            return true
        }

        override fun hashCode(): Int {
            var result = status.hashCode()
            result = 31 * result + code.hashCode()
            return result
        }

        override fun toString(): String {
            return "Result(status=$status, code=$code)"
        }
    }

    /**
     * self defaults to null, so Links() is an empty link set that hashes to 0.
     */
    class Links(
        @SerializedName("self") val self: LinkDto? = null,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Links) return false
            if (self != other.self) return false
            return true
        }

        override fun hashCode(): Int {
            return self?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Links(self=$self)"
        }
    }
}
