/*
 * Converts a BookDto into a core BookItem, turning dates into millis with DateParser. updatedAt
 * prefers cardsUpdatedAt and falls back to updatedAt. Only the self and uncompleted-updates hrefs
 * become links.
 */
package com.evsatro.cloudikecontacts.rest.dto

import com.evsatro.cloudikecontacts.core.data.dto.BookItem
import com.evsatro.cloudikecontacts.core.tools.DateParser

fun BookDto.toBookItem() = BookItem(
    id = bookId,
    name = name,
    cardsTotal = cardsCount,
    cardsDeleted = deletedCardsCount,
    createdAt = DateParser.parseToMillis(createdAt),
    updatedAt = DateParser.parseToMillis(cardsUpdatedAt ?: updatedAt),
    links = BookItem.Links(
        primaryLink = _links?.self?.href,
        secondaryLink = _links?.uncompletedUpdates?.href,
    )
)
