// Stand-in for Realm Java's RealmQuery (Realm's native library does not load on this JVM): the
// conditions the callers use, over the rows of the in-memory store or of a parent RealmResults.
// Field names may follow links ("coreEvent.type"); an unknown field is refused when the query is
// built, as Realm does.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private Comparator<E> order;
    private boolean negateNext;

    RealmQuery(Realm realm, Class<E> clazz, Supplier<List<E>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String field, String[] values) {
        if (values == null || values.length == 0) throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        List<String> list = Arrays.asList(values);
        return where(field, list::contains);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        return where(field, v -> v instanceof Number && ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String field, long value) {
        return where(field, v -> v instanceof Number && ((Number) v).longValue() <= value);
    }

    /** Negates the next condition. */
    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(field, Sort.ASCENDING);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String field, Sort sortOrder) {
        String[] path = check(field);
        Comparator<E> comparator = Comparator.comparing(row -> (Comparable) value(row, path),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
        return this;
    }

    public long count() {
        return evaluate().size();
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, clazz, this::evaluate);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> evaluate() {
        realm.checkOpen();
        List<E> rows = new ArrayList<>();
        for (E row : source.get()) {
            if (conditions.stream().allMatch(c -> c.test(row))) rows.add(row);
        }
        if (order != null) rows.sort(order);
        for (E row : rows) ((RealmObject) row).realm = realm;
        return rows;
    }

    private RealmQuery<E> where(String field, Predicate<Object> test) {
        // check only tests that each name on the path exists, and the value's type is never
        // compared with the condition's. A String condition on a long field therefore matches no
        // row instead of being refused with IllegalArgumentException as Realm does.
        String[] path = check(field);
        boolean negate = negateNext;
        negateNext = false;
        conditions.add(row -> {
            Object v = value(row, path);
            return v != MISSING && test.test(v) != negate;
        });
        return this;
    }

    private static final Object MISSING = new Object();

    private String[] check(String field) {
        String[] path = field.split("\\.");
        Class<?> type = clazz;
        for (String name : path) {
            Field f = type == null ? null : RealmStore.field(type, name);
            if (f == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + (type == null ? field : type.getSimpleName()) + "'.");
            }
            type = RealmObject.class.isAssignableFrom(f.getType()) ? f.getType() : null;
        }
        return path;
    }

    /** The value at the path; MISSING where a link on the way is null or deleted. */
    private static Object value(Object row, String[] path) {
        Object v = row;
        for (String name : path) {
            if (v == null || ((RealmObject) v).deleted) return MISSING;
            v = Realm.get(RealmStore.field(v.getClass(), name), v);
        }
        return v;
    }
}
