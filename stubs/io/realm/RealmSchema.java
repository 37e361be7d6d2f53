package io.realm;

import java.util.HashMap;
import java.util.Map;

// Stands in for io.realm.RealmSchema: the stored model classes, by simple class name.
public class RealmSchema {

    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema() {
        for (Class<?> clazz : Realm.storedClasses()) {
            classes.put(clazz.getSimpleName(), new RealmObjectSchema(clazz));
        }
    }

    /** The schema of a stored class, or null when no such class is stored. */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}
