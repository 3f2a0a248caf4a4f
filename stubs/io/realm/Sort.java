// Stand-in for the Realm database library's sort order (see README.md).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
