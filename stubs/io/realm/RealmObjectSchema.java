/*
 * Unlike Realm's, which reflects the stored schema, these fields come from the model's current
 * Java class, so hasField finds them before any migration.
 */
package io.realm;

import io.realm.annotations.Ignore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

// Stands in for io.realm.RealmObjectSchema: the stored fields of one model class and their types.
public class RealmObjectSchema {

    private final Map<String, Class<?>> fields = new HashMap<>();

    RealmObjectSchema(Class<?> clazz) {
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !f.isAnnotationPresent(Ignore.class)) {
                    fields.put(f.getName(), f.getType());
                }
            }
        }
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in schema: " + fieldName);
        }
        fields.put(fieldName, fieldType);
        return this;
    }
}
