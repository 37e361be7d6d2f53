package io.realm;

import java.util.ArrayList;

// Stands in for io.realm.RealmList: a to-many field of a model; here a plain list whose elements
// are stored along with their owner.
public class RealmList<E> extends ArrayList<E> {
}
