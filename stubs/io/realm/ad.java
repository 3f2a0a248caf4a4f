// Stand-in for the Realm database library's query results (see README.md).
package io.realm;

import java.util.ArrayList;

/** The objects a query matched, in the order it gave them. */
public class ad<E> extends ArrayList<E> {

    /** The first result, or null when there is none. */
    public E a() {
        return isEmpty() ? null : get(0);
    }

    /** Deletes each of these objects from the store. */
    public void b() {
        for (E e : this) {
            s.remove(e);
        }
    }
}
