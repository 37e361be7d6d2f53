/*
 * Unlike Realm, which runs the query in its database, each condition here is a Java predicate over
 * reflected fields, tested against every stored object when findAll runs.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

// Stands in for io.realm.RealmQuery: conditions on the models' fields, joined left to right with
// AND (the default) or OR (after or()), grouped by beginGroup()/endGroup().
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private Predicate<Object> condition;
    private boolean or;
    private final List<Predicate<Object>> outerConditions = new ArrayList<>();
    private final List<Boolean> outerOr = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        return compare(fieldName, value, casing, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return compare(fieldName, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return compare(fieldName, value, Case.SENSITIVE, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return compare(fieldName, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return compare(fieldName, value, Case.SENSITIVE, false);
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        Field field = Realm.field(clazz, fieldName);
        return add(o -> {
            Object v = Realm.read(field, o);
            if (!(v instanceof String) || value == null) {
                return false;
            }
            return casing == Case.INSENSITIVE
                    ? ((String) v).toLowerCase().contains(value.toLowerCase())
                    : ((String) v).contains(value);
        });
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        outerConditions.add(condition);
        outerOr.add(or);
        condition = null;
        or = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        Predicate<Object> group = condition == null ? o -> true : condition;
        condition = outerConditions.remove(outerConditions.size() - 1);
        or = outerOr.remove(outerOr.size() - 1);
        return add(group);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = comparator(Realm.field(clazz, fieldName), sortOrder);
        return this;
    }

    /** The largest value of a numeric field among the matches, or null when nothing matches. */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E object : findAll()) {
            Object value = Realm.read(field, object);
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException("Field '" + fieldName + "' is not a number");
            }
            if (max == null || ((Number) value).doubleValue() > max.doubleValue()) {
                max = (Number) value;
            }
        }
        return max;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        // The result is a list taken now; Realm's results are live and follow later writes.
        List<E> found = new ArrayList<>();
        for (RealmObject object : Realm.objects(clazz)) {
            if (condition == null || condition.test(object)) {
                found.add((E) object);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        List<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    private RealmQuery<E> compare(String fieldName, Object value, Case casing, boolean equal) {
        // Unlike Realm, no dotted path into a linked object is accepted here, nor in contains,
        // sort or max: the name must be a field of the class or a superclass.
        Field field = Realm.field(clazz, fieldName);
        return add(o -> same(Realm.read(field, o), value, casing) == equal);
    }

    private RealmQuery<E> add(Predicate<Object> next) {
        condition = condition == null ? next : or ? condition.or(next) : condition.and(next);
        or = false;
        return this;
    }

    private static boolean same(Object a, Object b, Case casing) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (casing == Case.INSENSITIVE && a instanceof String && b instanceof String) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return Objects.equals(a, b);
    }

    /** Orders by a field's value, nulls first as Realm does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Comparator<Object> comparator(Field field, Sort sortOrder) {
        Comparator<Object> ascending = (x, y) -> {
            Object a = Realm.read(field, x);
            Object b = Realm.read(field, y);
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return ((Comparable) a).compareTo(b);
        };
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }
}
