// Stand-in for Realm Java's RealmSchema (Realm's native library does not load on this JVM): the
// classes of the in-memory store, as migrations look them up and create them.
package io.realm;

public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** Null when the store has no such class. */
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            return store.schemas.get(className);
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schemas.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            RealmObjectSchema schema = RealmObjectSchema.of(store, className, null);
            store.schemas.put(className, schema);
            store.table(className);
            return schema;
        }
    }
}
