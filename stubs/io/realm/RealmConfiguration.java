// Stand-in for Realm's RealmConfiguration (Realm's native library does not load on this JVM): a
// name naming the in-memory store, a schema version, the modules whose classes form the schema,
// a migration, and the flags the callers set.
package io.realm;

import io.realm.annotations.RealmModule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final List<Class<?>> modelClasses;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        modelClasses = builder.modelClasses;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        /**
         * This list stays empty unless modules is called, so a configuration built without modules
         * has no classes in its schema. Realm instead falls back to its default module, which
         * holds every model class.
         */
        private final List<Class<?>> modelClasses = new ArrayList<>();
        private boolean deleteRealmIfMigrationNeeded;

        public Builder name(String name) {
            if (name == null || name.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        /** Each module must carry @RealmModule; its classes are the schema's classes. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            modelClasses.clear();
            List<Object> all = new ArrayList<>();
            all.add(baseModule);
            all.addAll(Arrays.asList(additionalModules));
            for (Object module : all) {
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getCanonicalName() + " is not a RealmModule. Add @RealmModule to the class definition.");
                }
                modelClasses.addAll(Arrays.asList(annotation.classes()));
            }
            return this;
        }

        /** Nothing is thread-confined here, so these only keep the callers' settings. */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public Builder allowQueriesOnUiThread(boolean allow) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
