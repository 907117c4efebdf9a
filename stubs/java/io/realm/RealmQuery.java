// A stand-in for Realm Java (io.realm) written for this project because Realm's engine is Android
// native code (librealm-jni.so) that cannot be loaded on the JVM.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one model class whose fields equal the given values (every condition must hold).
 * Numbers compare by value, so an Integer matches an int or Long field holding the same number.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
        RealmStore.Model.of(clazz);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    /** The first matching row in insertion order, or null. */
    public E findFirst() {
        List<E> rows = store.find(clazz, fields, values);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store.find(clazz, fields, values));
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
        RealmStore.Model.of(clazz).field(fieldName);
        fields.add(fieldName);
        values.add(value);
        return this;
    }
}
