// Stand-in for Realm Java's ImportFlag (Realm's native library does not load on this JVM): the
// callers pass none, and every copy here writes all values.
package io.realm;

public enum ImportFlag {
}
