// Stand-in for Realm Java's RealmObject (Realm's native library does not load on this JVM): the
// base of the models. A managed object is the instance held in the in-memory store; it stays
// valid until deleted, and its change listeners fire after each commit.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RealmObject {
    transient RealmStore store;
    transient boolean deleted;
    /** The Realm that last handed this object out; listeners are kept there. */
    transient BaseRealm realm;
    /** Values of fields that migrations added and the Java class does not declare. */
    transient Map<String, Object> values;

    public void deleteFromRealm() {
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        if (deleted) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        if (!store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
        store.remove(this);
    }

    /** Unmanaged objects are always valid; managed ones until they are deleted. */
    public final boolean isValid() {
        return store == null || !deleted;
    }

    public final boolean isManaged() {
        return store != null;
    }

    /**
     * The row is one shared instance, and a query on another thread may have handed it out last
     * (and closed its Realm since): the caller's own Realm is the open one of its thread.
     */
    private BaseRealm callerRealm() {
        if (realm != null && !realm.isClosed() && realm.thread == Thread.currentThread()) return realm;
        synchronized (store) {
            for (int i = store.open.size() - 1; i >= 0; i--) {
                BaseRealm open = store.open.get(i);
                if (open instanceof Realm && !open.isClosed() && open.thread == Thread.currentThread()) return open;
            }
            if (realm != null && !realm.isClosed()) return realm;
            for (BaseRealm open : store.open) if (open instanceof Realm && !open.isClosed()) return open;
        }
        return realm;
    }

    public Realm getRealm() {
        if (store == null) return null;
        BaseRealm caller = callerRealm();
        if (caller instanceof Realm && !caller.isClosed()) return (Realm) caller;
        throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (store == null) throw new IllegalArgumentException("Cannot add listener from this unmanaged RealmObject (created outside of Realm)");
        callerRealm().addListener(this, listener);
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        if (store == null) return;
        List<BaseRealm> open;
        synchronized (store) {
            open = new ArrayList<>(store.open);
        }
        for (BaseRealm r : open) r.removeListener(this, listener);
    }
}
