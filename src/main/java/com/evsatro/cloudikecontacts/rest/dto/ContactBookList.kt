package com.evsatro.cloudikecontacts.rest.dto

import com.google.gson.annotations.SerializedName

/**
 * One page of the user's contact books.
 */
class ContactBookList(@SerializedName("data") val data: Data) {
    class Data(@SerializedName("books") val books: List<BookDto>)
}
