// Stand-in for the Realm database library (see README.md): an in-memory object store shared by the
// whole process. Objects are stored as they are, so a stored object changed by its holder is
// changed in the store; b() stores it again (no copy), replacing others with its primary key.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class s {
    private static final Object LOCK = new Object();
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();

    public interface a_2 {
        void a(s realm);
    }

    public static s l() {
        return new s();
    }

    /** Runs the transaction holding the store's lock, one at a time. */
    public void a(a_2 transaction) {
        synchronized (LOCK) {
            transaction.a(this);
        }
    }

    /** Starts a query over the stored objects of that class. */
    @SuppressWarnings("unchecked")
    public <E> aa<E> a(Class<E> type) {
        synchronized (LOCK) {
            return new aa<>((List<E>) objects(type));
        }
    }

    /** Stores the object, replacing the stored one of its class with the same primary key. */
    public void b(Object o) {
        // Works outside a transaction in this stub, unlike Realm, which throws when an object is
        // written outside one.
        synchronized (LOCK) {
            List<Object> list = objects(o.getClass());
            Field key = primaryKey(o.getClass());
            if (key != null) {
                list.removeIf(other -> other != o && Objects.equals(read(other, key.getName()), read(o, key.getName())));
            }
            if (list.stream().noneMatch(other -> other == o)) {
                list.add(o);
            }
        }
    }

    /**
     * Does nothing in this stub, unlike Realm, where closing releases the instance and later use
     * of it throws.
     */
    public void close() {
    }

    static void remove(Object o) {
        synchronized (LOCK) {
            objects(o.getClass()).removeIf(other -> other == o);
        }
    }

    private static List<Object> objects(Class<?> type) {
        return STORE.computeIfAbsent(type, t -> new ArrayList<>());
    }

    private static Field primaryKey(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    return f;
                }
            }
        }
        return null;
    }

    static Object read(Object o, String field) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + o.getClass());
    }
}
