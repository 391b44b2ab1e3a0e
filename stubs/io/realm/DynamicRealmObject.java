// Stand-in for Realm Java's DynamicRealmObject (Realm's native library does not load on this
// JVM): a row of the in-memory store read and written by field name, as migrations do. Fields the
// model class does not declare are kept beside the row.
package io.realm;

import java.lang.reflect.Field;
import java.util.HashMap;

public class DynamicRealmObject {
    private final RealmObject row;

    DynamicRealmObject(RealmObject row) {
        this.row = row;
    }

    public String getString(String field) {
        return (String) get(row, field);
    }

    public void set(String field, Object value) {
        put(row, field, value);
    }

    public void setLong(String field, long value) {
        put(row, field, value);
    }

    public void deleteFromRealm() {
        row.deleteFromRealm();
    }

    static Object get(RealmObject row, String field) {
        Field f = RealmStore.field(row.getClass(), field);
        if (f != null) return Realm.get(f, row);
        return row.values == null ? null : row.values.get(field);
    }

    static void put(RealmObject row, String field, Object value) {
        Field f = RealmStore.field(row.getClass(), field);
        if (f != null) {
            Realm.set(f, row, value);
        } else {
            if (row.values == null) row.values = new HashMap<>();
            row.values.put(field, value);
        }
    }
}
