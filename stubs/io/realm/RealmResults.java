package io.realm;

import java.util.ArrayList;
import java.util.Collection;

// Stands in for io.realm.RealmResults: the objects a query found, in a list taken when it ran.
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        RealmResults<E> sorted = new RealmResults<>(this);
        if (!isEmpty()) {
            sorted.sort(RealmQuery.comparator(Realm.field(get(0).getClass(), fieldName), sortOrder));
        }
        return sorted;
    }

    /**
     * Removes every object of this result from the store and empties the result.
     */
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        if (any) {
            Realm.checkInTransaction();
        }
        for (E object : this) {
            Realm.remove(object);
        }
        clear();
        return any;
    }
}
