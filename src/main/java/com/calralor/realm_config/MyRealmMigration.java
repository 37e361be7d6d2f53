package com.calralor.realm_config;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class MyRealmMigration implements RealmMigration {

    /**
     * The check keys on whether positionIndex exists, not on oldVersion or newVersion, so a schema
     * that already has the field passes through unchanged.
     */
    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Add the positionIndex field to Device if it is not there yet
        if(!schema.get("Device").hasField("positionIndex")) {
            schema.get("Device").addField("positionIndex", int.class);
        }
        Log.i("MyRealmMigration", "MyRealmMigration called-------------");
    }

}
