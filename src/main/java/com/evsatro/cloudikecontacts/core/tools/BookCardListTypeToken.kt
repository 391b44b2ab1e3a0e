/*
 * Holds the generic List<BookContactCardDto> type that BookCardFileReader gives Gson for the
 * top-level array.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.data.model.BookContactCardDto

import com.google.gson.reflect.TypeToken

class BookCardListTypeToken : TypeToken<List<BookContactCardDto>>()
