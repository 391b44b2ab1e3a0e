/*
 * Exposes a BlackList from a component assembled by a builder; Factory.create passes the given
 * Context to ContactsComponentImpl's builder and then builds it.
 */
package com.evsatro.cloudikecontacts.component

import android.content.Context
import com.evsatro.cloudikecontacts.core.blacklist.BlackList

interface ContactComponent {
  val blackList: BlackList

  interface ComponentBuilder {
    fun withContext(context: Context): ComponentBuilder

    fun build(): ContactComponent
  }

  companion object Factory {
    fun create(context: Context): ContactComponent =
        ContactsComponentImpl.builder()
            .withContext(context)
            .build()
  }
}
