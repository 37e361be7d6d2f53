package io.realm;

// Stands in for io.realm.DynamicRealm: the class-name keyed view of the store a migration receives.
public class DynamicRealm {

    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
