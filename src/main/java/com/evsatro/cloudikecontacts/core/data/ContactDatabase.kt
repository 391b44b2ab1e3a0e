/*
 * Holds the app's one Room database of account rows. initialize must run first with a Context to
 * build the database and store it in the volatile shared field; after that, getDatabase returns
 * that instance and accountDao reaches the account table.
 */
package com.evsatro.cloudikecontacts.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.evsatro.cloudikecontacts.core.data.account.AccountDao
import com.evsatro.cloudikecontacts.core.data.entity.AccountEntity

@Database(entities = [
        AccountEntity::class,
    ],
    version = 1,
    exportSchema = true
)
abstract class ContactDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var INSTANCE: ContactDatabase? = null

        fun getDatabase(): ContactDatabase {
            INSTANCE?.let {
                return it
            }

            // Calling getDatabase before initialize ends here with an exception rather than a
            // null.
            throw UninitializedPropertyAccessException("lateinit property personalDb has not been initialized")
        }

        fun initialize(cxt: Context) {
            // No migrations are registered, so with fallbackToDestructiveMigration any schema
            // version change drops and recreates the tables.
            Room.databaseBuilder(
                cxt,
                ContactDatabase::class.java,
                "evsatro_contacts.db"
            ).addMigrations(*arrayOf())
                .fallbackToDestructiveMigration()
                .build()
                .apply { INSTANCE = this }
        }
    }

    abstract fun accountDao(): AccountDao
}
