// Stand-in for Realm's BaseRealm (Realm's native library does not load on this JVM): what Realm
// and DynamicRealm share over the in-memory RealmStore: version, schema, write transactions,
// change listeners and close.
package io.realm;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    final RealmStore store;
    private boolean closed;
    private boolean inTransaction;
    private final List<Object[]> listeners = new ArrayList<>();
    /** The thread that opened this instance; Realm instances are confined to it. */
    final Thread thread = Thread.currentThread();

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.get(configuration.name);
        synchronized (store) {
            store.open.add(this);
        }
    }

    public long getVersion() {
        return store.version;
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(store);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        // Realm hands one instance per thread, so a second transaction on this thread is refused.
        if (inTransaction || store.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        inTransaction = true;
        store.save();
    }

    public void commitTransaction() {
        checkInTransaction();
        // As in Realm, listeners hear only of commits that changed something.
        boolean changed = store.forget();
        inTransaction = false;
        store.writeLock.unlock();
        if (changed) store.notifyListeners();
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.restore();
        inTransaction = false;
        store.writeLock.unlock();
    }

    /** Nothing to catch up with: every instance reads the same in-memory store. */
    public void refresh() {
        checkOpen();
    }

    @Override
    public void close() {
        if (closed) return;
        if (inTransaction) cancelTransaction();
        closed = true;
        synchronized (this) {
            listeners.clear();
        }
        synchronized (store) {
            store.open.remove(this);
        }
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized void addListener(Object owner, RealmChangeListener<?> listener) {
        checkOpen();
        listeners.add(new Object[]{owner, listener});
    }

    synchronized void removeListener(Object owner, RealmChangeListener<?> listener) {
        listeners.removeIf(entry -> entry[0] == owner && entry[1] == listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void fireListeners() {
        List<Object[]> entries;
        synchronized (this) {
            entries = new ArrayList<>(listeners);
        }
        for (Object[] entry : entries) {
            if (closed) return;
            ((RealmChangeListener) entry[1]).onChange(entry[0]);
        }
    }
}
