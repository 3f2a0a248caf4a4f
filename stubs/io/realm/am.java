// Stand-in for the Realm database library: marks a class whose objects are stored (see README.md).
package io.realm;

public interface am {
}
