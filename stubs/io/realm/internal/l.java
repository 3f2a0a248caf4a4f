// Stand-in for the Realm database library's object proxy interface (see README.md). Nothing
// implements it here: objects are stored as they are.
package io.realm.internal;

public interface l {
    void p_();
}
