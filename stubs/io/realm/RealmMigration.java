// Stand-in for Realm Java's RealmMigration (Realm's native library does not load on this JVM):
// run by Realm.getInstance when the stored schema version is below the configured one.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
