// Stand-in for the Realm database library's query (see README.md): filters and orders the stored
// objects of one class, reading their fields by reflection under their Java names.
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class aa<E> {
    private final List<E> matches;

    aa(List<E> objects) {
        // Snapshot taken here: later stores go unseen, unlike Realm's results, which update as the
        // store changes.
        matches = new ArrayList<>(objects);
    }

    /** Keeps the objects whose field equals the value. */
    public aa<E> a(String field, long value) {
        matches.removeIf(o -> ((Number) s.read(o, field)).longValue() != value);
        return this;
    }

    public aa<E> a(String field, String value) {
        matches.removeIf(o -> !Objects.equals(s.read(o, field), value));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public aa<E> a(String field, Sort order) {
        Comparator<E> byField = Comparator.comparing(o -> (Comparable) s.read(o, field));
        matches.sort(order == Sort.ASCENDING ? byField : byField.reversed());
        return this;
    }

    public ad<E> b() {
        ad<E> results = new ad<>();
        results.addAll(matches);
        return results;
    }

    /** The first match, or null. */
    public E c() {
        return b().a();
    }
}
