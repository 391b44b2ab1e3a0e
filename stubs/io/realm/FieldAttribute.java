// Stand-in for Realm Java's FieldAttribute (Realm's native library does not load on this JVM):
// the attributes the migrations give to added fields.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY, REQUIRED
}
