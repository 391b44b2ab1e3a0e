// Stand-in for Realm's storage engine (Realm's native library does not load on this JVM): the
// in-memory store behind one configuration name. It holds the schema version, the rows of each
// class (model instances), the schema of each class, the write lock and the open instances
// whose change listeners fire after each commit.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final String name;
    /** -1 until a typed instance or a migration sets it, as for a new Realm file. */
    long version = -1;
    final Map<String, List<RealmObject>> tables = new HashMap<>();
    final Map<String, Class<?>> classes = new HashMap<>();
    final Map<String, RealmObjectSchema> schemas = new HashMap<>();
    final List<BaseRealm> open = new ArrayList<>();
    final ReentrantLock writeLock = new ReentrantLock();
    /** Bumped on each change, so live results know when to query again. */
    volatile long modCount;
    private Map<String, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;

    private RealmStore(String name) {
        this.name = name;
    }

    static synchronized RealmStore get(String name) {
        return STORES.computeIfAbsent(name, RealmStore::new);
    }

    static synchronized boolean delete(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) return false;
        synchronized (store) {
            if (!store.open.isEmpty()) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm.");
            }
        }
        STORES.remove(name);
        return true;
    }

    synchronized List<RealmObject> table(String className) {
        return tables.computeIfAbsent(className, k -> new ArrayList<>());
    }

    synchronized List<RealmObject> rows(String className) {
        List<RealmObject> rows = tables.get(className);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    /** Registers a module's model class; its rows live in the table named by its simple name. */
    synchronized void register(Class<?> clazz) {
        String className = clazz.getSimpleName();
        classes.put(className, clazz);
        schemas.computeIfAbsent(className, k -> RealmObjectSchema.of(this, k, clazz));
    }

    synchronized void add(RealmObject object) {
        table(object.getClass().getSimpleName()).add(object);
        object.store = this;
        object.deleted = false;
        modCount++;
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> rows = tables.get(object.getClass().getSimpleName());
        if (rows != null) rows.removeIf(row -> row == object);
        object.deleted = true;
        modCount++;
    }

    synchronized void clear(String className) {
        List<RealmObject> rows = tables.remove(className);
        if (rows != null) for (RealmObject row : rows) row.deleted = true;
        modCount++;
    }

    /** Called at begin: remembers rows and field values so cancelTransaction can restore them. */
    synchronized void save() {
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<String, List<RealmObject>> e : tables.entrySet()) {
            savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (RealmObject row : e.getValue()) savedValues.put(row, valuesOf(row));
        }
    }

    synchronized void restore() {
        for (List<RealmObject> rows : tables.values()) for (RealmObject row : rows) row.deleted = true;
        tables.clear();
        tables.putAll(savedTables);
        for (Map.Entry<RealmObject, Object[]> e : savedValues.entrySet()) {
            e.getKey().deleted = false;
            setValues(e.getKey(), e.getValue());
        }
        savedTables = null;
        savedValues = null;
        modCount++;
    }

    /** Called at commit: drops the saved copy and tells whether the transaction changed a row. */
    synchronized boolean forget() {
        boolean changed = !savedTables.keySet().equals(tables.keySet());
        for (Map.Entry<String, List<RealmObject>> e : tables.entrySet()) {
            changed |= !e.getValue().equals(savedTables.get(e.getKey()));
            for (RealmObject row : e.getValue()) changed |= !java.util.Arrays.deepEquals(valuesOf(row), savedValues.get(row));
        }
        savedTables = null;
        savedValues = null;
        modCount++;
        return changed;
    }

    private static final Map<Class<?>, List<Field>> FIELDS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The persisted fields of a model class: its own non-static fields, up to RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, RealmStore::declared);
    }

    private static List<Field> declared(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) if (f.getName().equals(name)) return f;
        return null;
    }

    private static Object[] valuesOf(RealmObject row) {
        List<Field> fields = fields(row.getClass());
        Object[] values = new Object[fields.size() + 1];
        try {
            for (int i = 0; i < fields.size(); i++) values[i] = fields.get(i).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        values[fields.size()] = row.values == null ? null : new HashMap<>(row.values);
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void setValues(RealmObject row, Object[] values) {
        List<Field> fields = fields(row.getClass());
        try {
            for (int i = 0; i < fields.size(); i++) fields.get(i).set(row, values[i]);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        row.values = (Map<String, Object>) values[fields.size()];
    }

    /** Fires the change listeners of every open instance of this store, after a commit. */
    void notifyListeners() {
        List<BaseRealm> realms;
        synchronized (this) {
            realms = new ArrayList<>(open);
        }
        for (BaseRealm realm : realms) realm.fireListeners();
    }
}
