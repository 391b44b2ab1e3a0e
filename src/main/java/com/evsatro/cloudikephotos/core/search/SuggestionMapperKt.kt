/*
 * Maps one backend suggestion DTO into each of the four typed suggestion items. Each copies id,
 * name, subtype and language unchanged and parses both timestamps with IsoTimeParser. Each public
 * to* function delegates to a private map* builder. The four builders are field-for-field the same
 * except for the target type, so a field change in one item type usually needs the same change in
 * the others that share it.
 */
package com.evsatro.cloudikephotos.core.search

import com.evsatro.cloudikephotos.core.data.dto.AddressSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.AlbumSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.CalendarSuggestionItem
import com.evsatro.cloudikephotos.core.data.dto.LabelSuggestionItem
import com.evsatro.cloudikephotos.remote.dto.CommonSuggestionDto
import com.evsatro.cloudikephotos.util.IsoTimeParser

/**
 * SuggestionBackendReader calls these public functions on every flattened entry of the matching
 * kind.
 */
fun CommonSuggestionDto.toAddressSuggestion(): AddressSuggestionItem = mapAddressSuggestion()

fun CommonSuggestionDto.toAlbumSuggestion(): AlbumSuggestionItem = mapAlbumSuggestion()

fun CommonSuggestionDto.toCalendarSuggestion(): CalendarSuggestionItem = mapCalendarSuggestion()

fun CommonSuggestionDto.toLabelSuggestion(): LabelSuggestionItem = mapLabelSuggestion()

private fun CommonSuggestionDto.mapAddressSuggestion(): AddressSuggestionItem = AddressSuggestionItem(
    id = this.id,
    name = this.name,
    subType = this.subType,
    lang = this.lang,
    createdAt = IsoTimeParser.parseIsoTime(this.createdAt),
    updatedAt = IsoTimeParser.parseIsoTime(this.updatedAt),
)

private fun CommonSuggestionDto.mapAlbumSuggestion(): AlbumSuggestionItem = AlbumSuggestionItem(
    id = this.id,
    name = this.name,
    subType = this.subType,
    lang = this.lang,
    createdAt = IsoTimeParser.parseIsoTime(this.createdAt),
    updatedAt = IsoTimeParser.parseIsoTime(this.updatedAt),
)

private fun CommonSuggestionDto.mapCalendarSuggestion(): CalendarSuggestionItem = CalendarSuggestionItem(
    id = this.id,
    name = this.name,
    subType = this.subType,
    lang = this.lang,
    createdAt = IsoTimeParser.parseIsoTime((this.createdAt)),
    updatedAt = IsoTimeParser.parseIsoTime((this.updatedAt)),
)

private fun CommonSuggestionDto.mapLabelSuggestion(): LabelSuggestionItem = LabelSuggestionItem(
    id = this.id,
    name = this.name,
    subType = this.subType,
    lang = this.lang,
    createdAt = IsoTimeParser.parseIsoTime(this.createdAt),
    updatedAt = IsoTimeParser.parseIsoTime(this.updatedAt),
)
