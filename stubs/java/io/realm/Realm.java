// A stand-in for Realm Java (io.realm) written for this project because Realm's engine is Android
// native code (librealm-jni.so) that cannot be loaded on the JVM.
package io.realm;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;

/**
 * An in-memory object store. Every Realm opened with a configuration of the same name works on the
 * same data in this process. Realm.init starts over with empty stores (under Robolectric each test
 * builds a new Application, whose onCreate calls init, so each test starts empty). Nothing
 * survives the process.
 */
public class Realm implements Closeable {

    private static final String TAG = "Realm";

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.forConfiguration(configuration);
    }

    // region Setup

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        defaultConfiguration = null;
        RealmStore.forgetAll();
        Log.d(TAG, "Realm initialised: in-memory stores, starting empty");
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
        return new Realm(defaultConfiguration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void close() {
        closed = true;
    }

    // endregion

    // region Queries

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    // endregion

    // region Transactions

    public void beginTransaction() {
        checkOpen();
        store.beginWrite();
    }

    public void commitTransaction() {
        checkOpen();
        requireTransaction();
        store.commitWrite();
    }

    public void cancelTransaction() {
        checkOpen();
        requireTransaction();
        store.cancelWrite();
    }

    public boolean isInTransaction() {
        return !closed && store.isWriting();
    }

    /**
     * Runs the transaction and commits it; if it throws, the changes are cancelled and the
     * exception is thrown on.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    /**
     * Runs the transaction on its own Realm of the same configuration, here on the calling thread,
     * and then calls onSuccess once it is committed, or onError with what it threw once it is
     * cancelled.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Realm background = new Realm(configuration);
        Throwable failure = null;
        try {
            background.executeTransaction(transaction);
        } catch (Throwable e) {
            failure = e;
        } finally {
            background.close();
        }
        if (failure == null) {
            if (onSuccess != null) {
                onSuccess.onSuccess();
            }
        } else if (onError != null) {
            onError.onError(failure);
        } else {
            Log.e(TAG, "Async transaction failed and was cancelled", failure);
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    // endregion

    // region Writes (inside a write transaction)

    /**
     * Adds a row holding the given primary key value and every other field at its default.
     * A row with that key must not exist yet.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        requireTransaction();
        return store.create(clazz, primaryKeyValue);
    }

    /**
     * Stores the object's values, replacing the row with the same primary key if there is one.
     */
    public void insertOrUpdate(RealmObject object) {
        checkOpen();
        requireTransaction();
        store.upsert(object);
    }

    /**
     * Like insertOrUpdate, and returns the stored row.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        requireTransaction();
        return store.upsert(object);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkOpen();
        requireTransaction();
        store.removeAll(clazz);
    }

    public void deleteAll() {
        checkOpen();
        requireTransaction();
        store.removeAll();
    }

    // endregion

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void requireTransaction() {
        if (!store.isWriting()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
