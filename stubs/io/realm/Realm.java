// Stand-in for Realm Java's Realm (Realm's native library does not load on this JVM): a typed
// instance over the in-memory RealmStore named by its configuration. Opening checks the schema
// version and runs the configuration's migration; writes need a transaction; copyToRealm keeps
// primary keys unique; queries and results read the store live.
package io.realm;

import android.content.Context;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm extends BaseRealm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        super(configuration);
    }

    /** Nothing to load here: the store lives in this JVM's memory. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = RealmStore.get(configuration.name);
        store.writeLock.lock();
        try {
            long old = store.version;
            if (old > configuration.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                        + " is less than last set version " + old + ".");
            }
            if (old >= 0 && old < configuration.schemaVersion) {
                if (configuration.deleteRealmIfMigrationNeeded) {
                    synchronized (store) {
                        for (String className : store.tables.keySet().toArray(new String[0])) store.clear(className);
                        store.schemas.clear();
                    }
                } else if (configuration.migration != null) {
                    // Runs under the write lock taken above; a failing migration leaves the store as it was.
                    DynamicRealm dynamicRealm = DynamicRealm.getInstance(configuration);
                    store.save();
                    try {
                        configuration.migration.migrate(dynamicRealm, old, configuration.schemaVersion);
                        store.forget();
                    } catch (RuntimeException e) {
                        store.restore();
                        throw e;
                    } finally {
                        dynamicRealm.close();
                    }
                } else {
                    // Realm throws RealmMigrationNeededException here, not IllegalStateException,
                    // so a caller that catches one of these types will not see the other.
                    throw new IllegalStateException("Migration is required due to the following errors:"
                            + " schema version changed from " + old + " to " + configuration.schemaVersion);
                }
            }
            store.version = configuration.schemaVersion;
            for (Class<?> clazz : configuration.modelClasses) store.register(clazz);
        } finally {
            store.writeLock.unlock();
        }
        // Each call returns a new Realm, whereas Realm keeps one reference-counted instance per
        // thread and configuration and hands that same instance back until it is closed as often
        // as it was opened.
        return new Realm(configuration);
    }

    /** Drops the store of this configuration; false when there was none. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration.name);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        checkInSchema(clazz);
        String className = clazz.getSimpleName();
        return new RealmQuery<>(this, clazz, () -> (List<E>) store.rows(className));
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        checkInSchema(clazz);
        if (primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName()
                    + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = newInstance(clazz);
        store.add(object);
        object.realm = this;
        return object;
    }

    public <E extends RealmObject> E copyToRealm(E object, ImportFlag... flags) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        // The flags are ignored and every field is written; Realm would skip unchanged values when
        // given CHECK_SAME_VALUES_BEFORE_SET.
        return copy(object, false, new IdentityHashMap<>());
    }

    /** Needs a @PrimaryKey: a stored object with the same key takes the given values. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return copy(object, true, new IdentityHashMap<>());
    }

    /** A detached, unmanaged deep copy of a valid managed object. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (object == null || !object.isManaged() || !object.isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return detach(object, new IdentityHashMap<>());
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        checkInSchema(clazz);
        store.clear(clazz.getSimpleName());
    }

    public void deleteAll() {
        checkInTransaction();
        for (Class<?> clazz : configuration.modelClasses) store.clear(clazz.getSimpleName());
    }

    private void checkInSchema(Class<?> clazz) {
        if (!configuration.modelClasses.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm.");
        }
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : RealmStore.fields(clazz)) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) return f;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update, Map<Object, Object> done) {
        if (object.store == store && !object.deleted) return object;
        if (done.containsKey(object)) return (E) done.get(object);
        Class<E> clazz = (Class<E>) object.getClass();
        checkInSchema(clazz);
        E target = null;
        Field key = primaryKey(clazz);
        if (key != null) {
            Object value = get(key, object);
            for (RealmObject row : store.rows(clazz.getSimpleName())) {
                if (java.util.Objects.equals(get(key, row), value)) target = (E) row;
            }
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + value + " .");
            }
        }
        boolean created = target == null;
        if (created) target = newInstance(clazz);
        done.put(object, target);
        for (Field f : RealmStore.fields(clazz)) {
            Object value = get(f, object);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, update, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (List<?>) value) {
                    list.add(element instanceof RealmObject ? copy((RealmObject) element, update, done) : element);
                }
                value = list;
            }
            set(f, target, value);
        }
        if (created) store.add(target);
        target.realm = this;
        return target;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E detach(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) return (E) done.get(object);
        E copy = newInstance((Class<E>) object.getClass());
        done.put(object, copy);
        for (Field f : RealmStore.fields(object.getClass())) {
            Object value = get(f, object);
            if (value instanceof RealmObject) {
                value = ((RealmObject) value).isValid() ? detach((RealmObject) value, done) : null;
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (List<?>) value) {
                    list.add(element instanceof RealmObject ? detach((RealmObject) element, done) : element);
                }
                value = list;
            }
            set(f, copy, value);
        }
        return copy;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an instance of " + clazz, e);
        }
    }

    static Object get(Field f, Object object) {
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object object, Object value) {
        if (Modifier.isFinal(f.getModifiers())) return;
        try {
            f.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
