// A stand-in for Realm Java (io.realm) written for this project because Realm's engine is Android
// native code (librealm-jni.so) that cannot be loaded on the JVM.
package io.realm;

/**
 * Base class of the stored models. A model object is either unmanaged (made with its constructor)
 * or a row of a store (returned by createObject, copyToRealmOrUpdate or a query); rows are the
 * stored objects themselves, so changing one inside a write transaction changes the store.
 * The model's own fields (every non-static, non-transient field declared below this class) are
 * the columns.
 */
public abstract class RealmObject {

    /** The store holding this object as a row; null while unmanaged or after deletion. */
    transient RealmStore realmStore;

    /**
     * Removes this row from its store. Must run inside a write transaction.
     */
    public final void deleteFromRealm() {
        RealmStore store = realmStore;
        if (store == null) {
            throw new IllegalStateException("Only rows stored in a Realm can be deleted from it.");
        }
        store.requireWrite();
        store.remove(this);
    }
}
