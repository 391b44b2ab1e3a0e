// Stand-in for Realm Java's RealmResults (Realm's native library does not load on this JVM): a
// live list that runs its query again whenever the store has changed, with change listeners that
// fire after each commit.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> query;
    private List<E> rows;
    private long seen;

    RealmResults(Realm realm, Class<E> clazz, Supplier<List<E>> query) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
    }

    private synchronized List<E> rows() {
        long modCount = realm.store.modCount;
        if (rows == null || seen != modCount) {
            seen = modCount;
            rows = query.get();
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates a snapshot, so deleting while looping skips nothing. */
    @Override
    public java.util.Iterator<E> iterator() {
        return createSnapshot().iterator();
    }

    /** A query over these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, clazz, () -> new ArrayList<>(rows()));
    }

    /** A fixed copy that later changes do not touch. */
    public List<E> createSnapshot() {
        return new ArrayList<>(rows());
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        realm.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.removeListener(this, listener);
    }
}
