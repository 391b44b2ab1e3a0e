// Stand-in for Realm Java's DynamicRealm (Realm's native library does not load on this JVM): an
// untyped instance over the in-memory store; the callers read its schema version and migrations
// change its schema.
package io.realm;

public class DynamicRealm extends BaseRealm {

    private DynamicRealm(RealmConfiguration configuration) {
        super(configuration);
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(configuration);
    }
}
