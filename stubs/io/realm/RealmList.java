// Stand-in for Realm Java's RealmList (Realm's native library does not load on this JVM): a plain
// list; copyToRealm copies its elements into the store.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
