package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

// Stands in for io.realm.Realm: one in-memory store per process (model class -> stored objects).
// Queries and copies read the models' Java fields by reflection; objects handed out are the stored
// ones, so changes made to them are seen by every later query.
public class Realm {

    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    /** Like Realm's per-thread instance: a write transaction belongs to the thread that began it. */
    private static final ThreadLocal<Boolean> IN_TRANSACTION = ThreadLocal.withInitial(() -> false);
    /** Like Realm's cache: one open instance per thread, counted, closed when every handle is closed. */
    private static final ThreadLocal<Realm> OPEN = new ThreadLocal<>();
    private static RealmConfiguration defaultConfiguration;
    private int handles;

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Nothing to load: the store lives in this process's memory and starts empty, so there is
     * never an older schema for the configuration's migration to upgrade.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Realm realm = OPEN.get();
        if (realm == null) {
            realm = new Realm();
            OPEN.set(realm);
        }
        realm.handles++;
        return realm;
    }

    /** Closes one handle; the store lives on in this process. */
    public void close() {
        if (handles > 0 && --handles == 0 && OPEN.get() == this) {
            OPEN.remove();
            IN_TRANSACTION.set(false);
        }
    }

    public boolean isClosed() {
        return handles == 0;
    }

    public boolean isInTransaction() {
        return IN_TRANSACTION.get();
    }

    public void beginTransaction() {
        checkOpen();
        if (IN_TRANSACTION.get()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        IN_TRANSACTION.set(true);
    }

    public void commitTransaction() {
        if (!IN_TRANSACTION.get()) {
            throw new IllegalStateException("Changes cannot be committed outside a write transaction");
        }
        IN_TRANSACTION.set(false);
    }

    /** Ends the write transaction; changes already made stay, as the stand-in writes into the store at once. */
    public void cancelTransaction() {
        if (!IN_TRANSACTION.get()) {
            throw new IllegalStateException("Can't cancel a non existing write transaction");
        }
        IN_TRANSACTION.set(false);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            IN_TRANSACTION.set(false);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /**
     * Stores a copy of the object, or, when an object with the same primary key is stored, copies
     * the values onto that one. Objects in its fields and lists are stored the same way.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey");
        }
        checkInTransaction();
        synchronized (STORE) {
            return store(object);
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /** A detached copy: changing it changes nothing in the store. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        synchronized (STORE) {
            return detach(object);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        synchronized (STORE) {
            STORE.remove(clazz);
        }
    }

    public void deleteAll() {
        checkInTransaction();
        synchronized (STORE) {
            STORE.clear();
        }
    }

    // ---- store internals, shared with the other stand-in classes of this package ----

    /** As Realm does, refuses an instance that all its handles have closed. */
    private void checkOpen() {
        if (handles == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** As Realm does, refuses every change to the store outside a write transaction of this thread. */
    static void checkInTransaction() {
        if (!IN_TRANSACTION.get()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    static List<RealmObject> objects(Class<?> clazz) {
        synchronized (STORE) {
            List<RealmObject> table = STORE.get(clazz);
            return table == null ? new ArrayList<>() : new ArrayList<>(table);
        }
    }

    static List<Class<?>> storedClasses() {
        synchronized (STORE) {
            return new ArrayList<>(STORE.keySet());
        }
    }

    static void remove(RealmObject object) {
        synchronized (STORE) {
            List<RealmObject> table = STORE.get(object.getClass());
            if (table != null) {
                table.removeIf(o -> o == object);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E store(E object) {
        if (!(object instanceof RealmObject)) {
            return object;
        }
        List<RealmObject> table = STORE.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
        Field key = primaryKey(object.getClass());
        E stored = null;
        for (RealmObject o : table) {
            if (o == object) {
                return object;
            }
            if (stored == null && key != null && Objects.equals(read(key, o), read(key, object))) {
                stored = (E) o;
            }
        }
        if (stored == null) {
            stored = newInstance(object);
            table.add((RealmObject) stored);
        }
        copyFields(object, stored, Realm::store);
        return stored;
    }

    private static <E> E detach(E object) {
        if (!(object instanceof RealmObject)) {
            return object;
        }
        E copy = newInstance(object);
        copyFields(object, copy, Realm::detach);
        return copy;
    }

    /** Copies the stored fields (not static, transient or @Ignore), passing each value and list element through child. */
    @SuppressWarnings("unchecked")
    private static void copyFields(Object from, Object to, UnaryOperator<Object> child) {
        for (Class<?> c = from.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                Object value = read(f, from);
                if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object element : (RealmList<Object>) value) {
                        list.add(child.apply(element));
                    }
                    value = list;
                } else {
                    value = child.apply(value);
                }
                try {
                    f.set(to, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E newInstance(E like) {
        try {
            Constructor<?> constructor = like.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(like.getClass() + " needs a no-argument constructor", e);
        }
    }

    static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /** The model field a query names; Realm too rejects names that are not fields of the class. */
    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
