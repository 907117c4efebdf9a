// A stand-in for Realm Java (io.realm) written for this project because Realm's engine is Android
// native code (librealm-jni.so) that cannot be loaded on the JVM.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The rows a query found, in insertion order. It is a snapshot taken when findAll ran: rows added
 * later do not appear, and changing the list does not change the store.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    RealmResults(Collection<E> rows) {
        super(rows);
    }
}
