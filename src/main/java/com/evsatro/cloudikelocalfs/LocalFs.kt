/*
 * Static entry point for the module: init must run before listItems or any use of context, or the
 * unset lateinit properties throw.
 */
package com.evsatro.cloudikelocalfs

import android.content.Context

class LocalFs {
    companion object LocalFsCompanion {
        lateinit var context: Context
        private lateinit var fsContentProvider: FsContentProvider

        fun init(ctx: Context) {
            context = ctx
            fsContentProvider = FsContentProvider()
        }

        fun listItems(): List<LocalItem> {
            return fsContentProvider.queryLocalItems()
        }
    }
}
