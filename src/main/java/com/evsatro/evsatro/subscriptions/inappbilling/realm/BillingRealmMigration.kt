/*
 * Migrates the billing Realm schema one version step at a time, and each step bumps the local
 * version so later steps chain on. Opening at version 1 with a target of 3 runs both steps. If the
 * steps end below newVersion, it throws instead of opening a partly migrated schema.
 */
package com.evsatro.evsatro.subscriptions.inappbilling.realm

import com.evsatro.logging.Logger
import io.realm.DynamicRealm
import io.realm.RealmMigration
import io.realm.RealmSchema

class BillingRealmMigration : RealmMigration {

    private val tag = "BillingRealmMigration"

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        var version = oldVersion
        val schema = realm.schema
        if (version == 1L) {
            Logger.getDefaultLogger().info(tag, "Applying migration 1 -> 2")
            migrateToVersion2(schema)
            version++
        }

        if (version == 2L) {
            Logger.getDefaultLogger().info(tag, "Applying migration 2 -> 3")
            migrateToVersion3(schema)
            version++
        }

        if (version < newVersion) {
            // For example, oldVersion 3 with newVersion 4 skips both steps and lands here.
            throw IllegalStateException("Migration missing from $version to $newVersion")
        }
    }

    private fun migrateToVersion2(schema: RealmSchema) {

    }

    private fun migrateToVersion3(schema: RealmSchema) {

    }
}
