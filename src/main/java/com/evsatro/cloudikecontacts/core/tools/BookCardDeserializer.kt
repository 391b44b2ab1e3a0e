/*
 * Turns one JSON array shaped [string, object] into a BookContactCardDto. deserialize hands
 * straight to parseBookCard, which takes element 0 as the string and lets the Gson context build
 * element 1 as a BookCard. Any error is logged and becomes null.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.data.model.BookContactCardDto
import com.evsatro.logging.Logger

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

internal class BookCardDeserializer : JsonDeserializer<BookContactCardDto> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): BookContactCardDto? {
        return parseBookCard(json, typeOfT, context)
    }

    fun parseBookCard(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): BookContactCardDto? {
        try {
            // A non-array input, or an array with fewer than two elements, throws here or below
            // and ends up in the catch.
            val jArray = json.asJsonArray
            return BookContactCardDto(
                jArray[0].asString,
                context.deserialize<BookContactCardDto.BookCard>(jArray[1], BookContactCardDto.BookCard::class.java)
            )
        } catch (e: Exception) {
            Logger.getDefaultLogger().error("BookCardsParser", "deserialize> error: $e")
        }
        return null
    }
}
