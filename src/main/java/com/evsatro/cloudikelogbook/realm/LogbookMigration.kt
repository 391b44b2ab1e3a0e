/*
 * Upgrades the logbook database schema one version at a time, from the stored version up to
 * VERSION. Each if block applies one step and increments currentVersion, so the blocks chain: a
 * file at version 1 runs 1→2, 2→3 and 3→4 in a single call. If no block reaches newVersion,
 * migrate throws instead of leaving the schema partly upgraded.
 */
package com.evsatro.cloudikelogbook.realm

import com.evsatro.logging.Logger
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmSchema

class LogbookMigration : RealmMigration {

    companion object {
        /**
         * Must equal the version the last step reaches. Raising it without adding a matching block
         * makes migrate throw.
         */
        const val VERSION = 4L
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {

        val schema = realm.schema

        var currentVersion = oldVersion

        // The blocks must stay in ascending order, because each one tests the value the previous
        // block left.
        if (currentVersion == 1L) {
            Logger.getDefaultLogger().info("LbMigration", "Applying migration 1 -> 2",)

            addLocalMediaTempField(schema)

            currentVersion++
        }

        if (currentVersion == 2L) {
            Logger.getDefaultLogger().info("LbMigration", "Applying migration 2 -> 3",)

            migrateEnableBackupEvent(schema)

            currentVersion++
        }

        if (currentVersion == 3L) {
            Logger.getDefaultLogger().info("LbMigration", "Applying migration 3 -> 4",)

            dropEnableBackupFields(schema)

            currentVersion++
        }

        if (currentVersion < newVersion) {
            throw IllegalStateException("Migration missing from $currentVersion to $newVersion")
        }
    }

    private fun addLocalMediaTempField(schema: RealmSchema) {
        // The !! throws if the class is absent from the version 1 schema.
        schema.get("LocalMediaUploadedEventModel")!!
            .addField("tempField", String::class.java)
    }

    private fun migrateEnableBackupEvent(schema: RealmSchema) {
        // Creates the class with a string primary key. The next step removes message and title
        // again, leaving id and the coreEvent link.
        val enableBackupEventModel = schema.create("EnableBackupEventModel")
            .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
            .addField("message", String::class.java)
            .addField("title", String::class.java)

        val coreEventModel = schema.get("CoreEventModel")!!
        enableBackupEventModel.addRealmObjectField("coreEvent", coreEventModel)
    }

    private fun dropEnableBackupFields(schema: RealmSchema) {
        val enableBackupEventModel = schema.get("EnableBackupEventModel")!!
        enableBackupEventModel.removeField("message")
        enableBackupEventModel.removeField("title")
    }
}
