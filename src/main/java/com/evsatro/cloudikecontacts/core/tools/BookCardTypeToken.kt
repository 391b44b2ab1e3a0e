/*
 * Holds the BookContactCardDto type under which BookCardFileReader registers BookCardDeserializer.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.cloudikecontacts.core.data.model.BookContactCardDto

import com.google.gson.reflect.TypeToken

class BookCardTypeToken : TypeToken<BookContactCardDto>()
