/*
 * Upgrades the stored Realm schema for file cache, download and upload records one version at a
 * time. migrate runs each step in turn and bumps a shared counter after it, so one call from an
 * old version applies every later step in order. Each private helper changes one part of the
 * schema through the dynamic RealmSchema API. One step rewrites stored values through transform,
 * and another deletes all upload records. If the counter has not reached the target version after
 * the last step, migration fails with an exception.
 */
package com.evsatro.cloudikefiles.core.realm

import com.evsatro.cloudikefiles.cache.parentPath
import com.evsatro.logging.Logger
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmSchema

class FilesRealmMigration : RealmMigration {
    private companion object {
        const val TAG = "FsMigration"
    }

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // Starts at the stored version and goes up by one for each step applied. For example,
        // oldVersion 3 with newVersion 7 runs steps 3->4, 4->5, 5->6 and 6->7 and ends at 7.
        var from = oldVersion
        val schema = realm.schema

        // Migrate to version 2: Add FileCacheModel entity
        if (from == 1L) {
            Logger.getDefaultLogger().info(TAG, "Applying migration 1 -> 2")
            createFileCacheModel(schema)
            from++
            Logger.getDefaultLogger().info(TAG, "Done migration 1 -> 2")
        }

        // Migrate to version 3
        if (from == 2L) {
            Logger.getDefaultLogger().info(TAG, "Applying migration 2 -> 3")
            addIsNeedScanField(schema)
            from++
            Logger.getDefaultLogger().info(TAG, "Done migration 2 -> 3")
        }

        // Migrate to version 4
        if (from == 3L) {
            Logger.getDefaultLogger().info(TAG, "Applying migration 3 -> 4")
            migrateDownloadAndUploadPaths(schema)
            from++
            Logger.getDefaultLogger().info(TAG, "Done migration 3 -> 4")
        }

        // Migrate to version 5: FileCacheModel parent path added
        if (from == 4L) {
            Logger.getDefaultLogger().info(TAG, "Applying migration 4 -> 5")
            migrateFileCacheParentPath(schema)
            from++
            Logger.getDefaultLogger().info(TAG, "Done migration 4 -> 5")
        }

        // Migrate to version 6: FileUploadModel has new fields file length and last modified
        if (from == 5L) {
            Logger.getDefaultLogger().info(TAG, "Applying migration 5 -> 6")
            addUploadFileStats(schema)
            from++
            Logger.getDefaultLogger().info(TAG, "Done migration 5 -> 6")
        }

        // Migrate to version 7: FileUploadModel adds cache path
        if (from == 6L) {
            Logger.getDefaultLogger().info(TAG, "Applying migration 6 -> 7")
            addUploadCachePath(schema)
            from++
            Logger.getDefaultLogger().info(TAG, "Done migration 6 -> 7")
        }

        // Ensure all migrations are done
        if (from < newVersion) {
            throw IllegalStateException("Migration missing from $from to $newVersion")
        }
    }

    private fun createFileCacheModel(schema: RealmSchema) {
        // path is the primary key, so each cached path has at most one row; all three fields are
        // required strings.
        val fileCacheModelSchema = schema.create("FileCacheModel")
        fileCacheModelSchema.apply {
            addField("path", String::class.java,
                FieldAttribute.REQUIRED, FieldAttribute.PRIMARY_KEY)
            addField("cachePath", String::class.java, FieldAttribute.REQUIRED)
            addField("version", String::class.java, FieldAttribute.REQUIRED)
        }
    }

    private fun addIsNeedScanField(schema: RealmSchema) {
        // If the class is not in the schema, the safe call skips this step.
        val downloadSchema = schema.get("FileDownloadModel")
        downloadSchema?.addField("isNeedScan", Boolean::class.java,
            FieldAttribute.REQUIRED)
    }

    private fun migrateDownloadAndUploadPaths(schema: RealmSchema) {
        // Both models get the same change: the old local path field loses its index and becomes
        // optional, and a new optional URI string field is added beside it. The isRequired and
        // isNullable checks skip any change that is already in place.
        val downloadSchema = schema.get("FileDownloadModel")
        downloadSchema?.run {
            removeIndex("destPath")
            if (isRequired("destPath")) {
                setRequired("destPath", false)
            }
            if (!isNullable("destPath")) {
                setNullable("destPath", true)
            }
            addField("destDirUri", String::class.java)
        }

        val uploadSchema = schema.get("FileUploadModel")
        uploadSchema?.run {
            removeIndex("sourcePath")
            if (isRequired("sourcePath")) {
                setRequired("sourcePath", false)
            }
            if (!isNullable("sourcePath")) {
                setNullable("sourcePath", true)
            }
            addField("sourceUri", String::class.java)
        }
    }

    private fun migrateFileCacheParentPath(schema: RealmSchema) {
        schema.get("FileCacheModel")?.run {
            addField("parentPath", String::class.java, FieldAttribute.REQUIRED)
            // Add interim field to keep old version value
            val versionLongTmp = "versionLongTmp"
            addField(versionLongTmp, Long::class.java)
            // Must run before removeField("version") below, because each row's old string version
            // is read here; after the rename, version holds the long copy.
            transform { fillParentPathAndVersion(versionLongTmp, it) }
            addIndex("parentPath")
            removeField("version")
            renameField(versionLongTmp, "version")
        }
    }

    /**
     * Called once per FileCacheModel row. It sets parentPath from the row's path and stores the
     * old string version as a number in the temporary field. A null or non-numeric version becomes
     * 0: "42" gives 42 and "abc" gives 0.
     */
    private fun fillParentPathAndVersion(tempVersionName: String, model: DynamicRealmObject) {
        // Fill parent path
        val path = model.getString("path")
        model.set("parentPath", parentPath(path))

        // Migrate old version in string format to new in long
        val versionString = model.getString("version")
        var version: Long = 0
        if (versionString != null) {
            try {
                version = versionString.toLong()
            } catch (ignored: NumberFormatException) {
            }
        }
        model.setLong(tempVersionName, version)
    }

    private fun addUploadFileStats(schema: RealmSchema) {
        schema.get("FileUploadModel")?.run {
            addField("fileLength", Long::class.java)
            addField("fileLastModified", Long::class.java)
            // Existing upload models are removed instead of being migrated
            var removedCount = 0
            // Every existing upload row is deleted, so the two new long fields never need values
            // for old rows; the count is only logged.
            transform { it.deleteFromRealm(); removedCount++ }
            Logger.getDefaultLogger().info(TAG, "Upload models removed: $removedCount")
        }
    }

    private fun addUploadCachePath(schema: RealmSchema) {
        // Added as a nullable field without a default value
        schema.get("FileUploadModel")?.run {
            addField("cachePath", String::class.java)
        }
    }
}
