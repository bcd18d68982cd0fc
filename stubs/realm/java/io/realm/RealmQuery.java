// Stand-in for Realm Java's io.realm.RealmQuery (see Realm in stubs/realm): conditions and order
// over one class's stored objects, read by reflection from the named fields.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final Realm realm;
    final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, c -> c == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value, c -> c == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value, c -> c == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value, c -> c == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return condition(fieldName, value, c -> c == 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return condition(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return condition(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return condition(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return condition(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(type, fieldName);
        Comparator<Object> ascending = Comparator.comparing(o -> Realm.get(field, o), Comparator.nullsFirst(RealmQuery::compare));
        order = sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        // The results are a list fixed at this call in this stub, unlike Realm, whose RealmResults
        // are live and update themselves after commits on looper threads.
        List<E> found = new ArrayList<>();
        for (E object : Realm.snapshot(type)) {
            if (conditions.stream().allMatch(condition -> condition.test(object))) {
                found.add(object);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return new RealmResults<>(this, found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return findAll().size();
    }

    // A null matches only equalTo with null.
    private RealmQuery<E> condition(String fieldName, Object value, IntPredicate test) {
        Field field = Realm.field(type, fieldName);
        conditions.add(object -> {
            Object stored = Realm.get(field, object);
            return stored == null || value == null ? stored == value && test.test(0) : test.test(compare(stored, value));
        });
        return this;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean decimal = a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float;
            return decimal ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
