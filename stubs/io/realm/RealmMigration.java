package io.realm;

// Stands in for io.realm.RealmMigration: upgrades stored data from an older schema version.
public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
