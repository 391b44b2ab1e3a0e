// Stand-in for Realm Java's RealmObjectSchema (Realm's native library does not load on this JVM):
// one class of the in-memory store, with the field changes its callers' migrations make. Added
// fields get their default value in every stored row; removed and renamed fields move with them.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore store;
    private final String className;
    private final Map<String, Class<?>> fieldTypes = new LinkedHashMap<>();
    private final Set<String> required = new HashSet<>();
    private final Set<String> indexed = new HashSet<>();

    private RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    /** The schema of a model class as declared, or an empty one for a class created by name. */
    static RealmObjectSchema of(RealmStore store, String className, Class<?> clazz) {
        RealmObjectSchema schema = new RealmObjectSchema(store, className);
        if (clazz != null) {
            for (Field f : RealmStore.fields(clazz)) {
                schema.fieldTypes.put(f.getName(), f.getType());
                if (f.getType().isPrimitive() || f.isAnnotationPresent(Required.class)) schema.required.add(f.getName());
                if (f.isAnnotationPresent(PrimaryKey.class)) schema.indexed.add(f.getName());
            }
        }
        return schema;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldTypes.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        fieldTypes.put(fieldName, fieldType);
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.REQUIRED) required.add(fieldName);
            if (attribute == FieldAttribute.PRIMARY_KEY) indexed.add(fieldName);
        }
        if (fieldType.isPrimitive()) required.add(fieldName);
        Object value = defaultValue(fieldName);
        for (RealmObject row : store.rows(className)) {
            if (RealmStore.field(row.getClass(), fieldName) == null) DynamicRealmObject.put(row, fieldName, value);
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        // The given schema is ignored and the field is typed as plain RealmObject, whereas Realm
        // links the new field to the class of objectSchema.
        return addField(fieldName, RealmObject.class);
    }

    public RealmObjectSchema removeField(String fieldName) {
        checkField(fieldName);
        fieldTypes.remove(fieldName);
        required.remove(fieldName);
        indexed.remove(fieldName);
        // Only the values kept beside each row are dropped. A field that the model class declares
        // keeps its value in every row, whereas Realm removes the column's data.
        for (RealmObject row : store.rows(className)) {
            if (row.values != null) row.values.remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        checkField(currentFieldName);
        if (fieldTypes.containsKey(newFieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + newFieldName);
        }
        fieldTypes.put(newFieldName, fieldTypes.remove(currentFieldName));
        if (required.remove(currentFieldName)) required.add(newFieldName);
        if (indexed.remove(currentFieldName)) indexed.add(newFieldName);
        for (RealmObject row : store.rows(className)) {
            Object value = DynamicRealmObject.get(row, currentFieldName);
            if (row.values != null) row.values.remove(currentFieldName);
            DynamicRealmObject.put(row, newFieldName, value);
        }
        return this;
    }

    public boolean isRequired(String fieldName) {
        checkField(fieldName);
        return required.contains(fieldName);
    }

    public boolean isNullable(String fieldName) {
        return !isRequired(fieldName);
    }

    /** A field made required has its null values replaced by the type's default. */
    public RealmObjectSchema setRequired(String fieldName, boolean isRequired) {
        checkField(fieldName);
        if (!isRequired) {
            required.remove(fieldName);
            return this;
        }
        required.add(fieldName);
        Object value = defaultValue(fieldName);
        for (RealmObject row : store.rows(className)) {
            if (DynamicRealmObject.get(row, fieldName) == null) DynamicRealmObject.put(row, fieldName, value);
        }
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return setRequired(fieldName, !nullable);
    }

    public RealmObjectSchema addIndex(String fieldName) {
        checkField(fieldName);
        if (!indexed.add(fieldName)) throw new IllegalStateException(fieldName + " already has an index.");
        return this;
    }

    public RealmObjectSchema removeIndex(String fieldName) {
        checkField(fieldName);
        if (!indexed.remove(fieldName)) throw new IllegalStateException("Field is not indexed: " + fieldName);
        return this;
    }

    /** Applies the function to every stored row of this class. */
    public RealmObjectSchema transform(Function function) {
        for (RealmObject row : store.rows(className)) function.apply(new DynamicRealmObject(row));
        return this;
    }

    private void checkField(String fieldName) {
        if (!fieldTypes.containsKey(fieldName)) {
            throw new IllegalStateException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
    }

    private Object defaultValue(String fieldName) {
        Class<?> type = fieldTypes.get(fieldName);
        if (type == long.class || type == Long.class) return required.contains(fieldName) ? 0L : null;
        if (type == int.class || type == Integer.class) return required.contains(fieldName) ? 0 : null;
        if (type == boolean.class || type == Boolean.class) return required.contains(fieldName) ? false : null;
        if (type == float.class || type == Float.class) return required.contains(fieldName) ? 0f : null;
        if (type == String.class) return required.contains(fieldName) ? "" : null;
        return null;
    }
}
