/*
 * Parses the whole file as a JSON list and sends each element through BookCardDeserializer.
 * Rejected elements come back null and are filtered out, so the result may be shorter than the
 * array.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.data.model.BookContactCardDto

import com.google.gson.GsonBuilder

import java.io.File

class BookCardFileReader(private val file: File) {

    fun readBookCards(): List<BookContactCardDto> {
        val gson = GsonBuilder()
            .registerTypeAdapter(BookCardTypeToken().type, BookCardDeserializer())
            .create()
        return gson.fromJson<List<BookContactCardDto?>>(file.readText(), BookCardListTypeToken().type)
            .filterNotNull()
    }

}
