package io.realm;

// Stands in for io.realm.RealmObject, the base class of the stored models.
public abstract class RealmObject {

    /**
     * Removes this object from the store; references to it elsewhere no longer find it.
     */
    public final void deleteFromRealm() {
        Realm.checkInTransaction();
        Realm.remove(this);
    }
}
