// Stand-in for Realm Java's RealmChangeListener (Realm's native library does not load on this
// JVM): called with the object or results after a commit.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
