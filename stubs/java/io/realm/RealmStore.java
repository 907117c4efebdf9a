// A stand-in for Realm Java (io.realm) written for this project because Realm's engine is Android
// native code (librealm-jni.so) that cannot be loaded on the JVM.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The data of one configuration: one table (a list of rows in insertion order) per model class.
 * One write transaction at a time; it records the tables and every row's values when it begins,
 * so cancelling it puts them back.
 */
final class RealmStore {

    /**
     * The stores live only in this static map, keyed by file name, so data is gone when the
     * process ends, unlike Realm, which keeps each configuration's data in a file on disk that
     * later runs open again.
     */
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    static synchronized RealmStore forConfiguration(RealmConfiguration configuration) {
        RealmStore store = STORES.get(configuration.getRealmFileName());
        if (store == null) {
            store = new RealmStore();
            STORES.put(configuration.getRealmFileName(), store);
        }
        return store;
    }

    /** Forgets every store, so the next Realm opened starts empty. */
    static synchronized void forgetAll() {
        // Clearing the map drops all stored rows, unlike Realm, where init leaves the data already
        // written to the configuration's file in place.
        STORES.clear();
    }

    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> savedTables;
    private Map<RealmObject, Object[]> savedValues;

    // region Transactions

    void beginWrite() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in this thread.");
        }
        writeLock.lock();
        synchronized (tables) {
            savedTables = new LinkedHashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                Model model = Model.of(table.getKey());
                savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
                for (RealmObject row : table.getValue()) {
                    savedValues.put(row, model.read(row));
                }
            }
        }
    }

    boolean isWriting() {
        return writeLock.isHeldByCurrentThread();
    }

    void requireWrite() {
        if (!isWriting()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void commitWrite() {
        requireWrite();
        savedTables = null;
        savedValues = null;
        writeLock.unlock();
    }

    void cancelWrite() {
        requireWrite();
        synchronized (tables) {
            for (List<RealmObject> table : tables.values()) {
                for (RealmObject row : table) {
                    row.realmStore = null;
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                Model model = Model.of(table.getKey());
                for (RealmObject row : table.getValue()) {
                    model.write(row, savedValues.get(row));
                    row.realmStore = this;
                }
            }
        }
        savedTables = null;
        savedValues = null;
        writeLock.unlock();
    }

    // endregion

    // region Rows

    /** A copy of the rows of one class that match every field = value pair. */
    <E extends RealmObject> List<E> find(Class<E> type, List<String> fields, List<Object> values) {
        Model model = Model.of(type);
        List<E> found = new ArrayList<>();
        synchronized (tables) {
            List<RealmObject> table = tables.get(type);
            if (table == null) {
                return found;
            }
            for (RealmObject row : table) {
                boolean matches = true;
                for (int i = 0; i < fields.size() && matches; i++) {
                    matches = valuesEqual(model.get(row, model.field(fields.get(i))), values.get(i));
                }
                if (matches) {
                    found.add(type.cast(row));
                }
            }
        }
        return found;
    }

    <E extends RealmObject> E create(Class<E> type, Object primaryKeyValue) {
        requireWrite();
        Model model = Model.of(type);
        if (model.primaryKey == null) {
            throw new IllegalArgumentException("'" + type.getSimpleName() + "' has no @PrimaryKey field to set.");
        }
        Object key = convert(primaryKeyValue, model.primaryKey);
        E row = model.newInstance(type);
        model.set(row, model.primaryKey, key);
        synchronized (tables) {
            if (findByKey(model, key) != null) {
                throw new IllegalArgumentException("A '" + type.getSimpleName() + "' with primary key value '" + key + "' already exists.");
            }
            add(row);
        }
        return row;
    }

    /**
     * Stores the object's values: a row of this store is kept as it is; with a primary key, the
     * row holding the same key takes the values; otherwise a new row holding a copy is added.
     */
    <E extends RealmObject> E upsert(E object) {
        requireWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (object.realmStore == this) {
            return object;
        }
        @SuppressWarnings("unchecked")
        Class<E> type = (Class<E>) object.getClass();
        Model model = Model.of(type);
        Object[] values = model.read(object);
        synchronized (tables) {
            if (model.primaryKey != null) {
                RealmObject existing = findByKey(model, model.get(object, model.primaryKey));
                if (existing != null) {
                    model.write(existing, values);
                    return type.cast(existing);
                }
            }
            // Here a class without a primary key gets a new row holding a copy of the values,
            // unlike Realm's copyToRealmOrUpdate, which throws IllegalArgumentException for a
            // class with no primary key.
            E row = model.newInstance(type);
            model.write(row, values);
            add(row);
            return row;
        }
    }

    void remove(RealmObject row) {
        requireWrite();
        synchronized (tables) {
            List<RealmObject> table = tables.get(row.getClass());
            if (table != null) {
                table.remove(row);
            }
            row.realmStore = null;
        }
    }

    void removeAll(Class<?> type) {
        requireWrite();
        synchronized (tables) {
            List<RealmObject> table = tables.remove(type);
            if (table != null) {
                for (RealmObject row : table) {
                    row.realmStore = null;
                }
            }
        }
    }

    void removeAll() {
        requireWrite();
        synchronized (tables) {
            for (Class<?> type : new ArrayList<>(tables.keySet())) {
                removeAll(type);
            }
        }
    }

    private void add(RealmObject row) {
        List<RealmObject> table = tables.get(row.getClass());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(row.getClass(), table);
        }
        table.add(row);
        row.realmStore = this;
    }

    private RealmObject findByKey(Model model, Object key) {
        List<RealmObject> table = tables.get(model.type);
        if (table != null) {
            for (RealmObject row : table) {
                if (valuesEqual(model.get(row, model.primaryKey), key)) {
                    return row;
                }
            }
        }
        return null;
    }

    // endregion

    // region Values

    static boolean valuesEqual(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            if (isIntegral(stored) && isIntegral(wanted)) {
                return ((Number) stored).longValue() == ((Number) wanted).longValue();
            }
            return Double.compare(((Number) stored).doubleValue(), ((Number) wanted).doubleValue()) == 0;
        }
        return Objects.equals(stored, wanted);
    }

    private static boolean isIntegral(Object number) {
        return number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte;
    }

    /** The value as the field's type holds it (an Integer for an int field, and so on). */
    private static Object convert(Object value, Field field) {
        Class<?> type = field.getType();
        if (value == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' cannot hold null.");
            }
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == short.class || type == Short.class) {
                return number.shortValue();
            }
            if (type == byte.class || type == Byte.class) {
                return number.byteValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (!boxed(type).isInstance(value)) {
            throw new IllegalArgumentException("Field '" + field.getName() + "' of type " + type.getSimpleName()
                    + " cannot hold the value '" + value + "'.");
        }
        return value;
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    // endregion

    /** The columns of one model class, read and written by reflection. */
    static final class Model {
        private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

        final Class<?> type;
        final Field[] fields;
        final Field primaryKey;

        static Model of(Class<?> type) {
            Model model = MODELS.get(type);
            if (model == null) {
                model = new Model(type);
                MODELS.put(type, model);
            }
            return model;
        }

        private Model(Class<?> type) {
            if (!RealmObject.class.isAssignableFrom(type) || type == RealmObject.class) {
                throw new IllegalArgumentException(type + " is not a RealmObject model class.");
            }
            this.type = type;
            List<Field> columns = new ArrayList<>();
            Field key = null;
            for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    columns.add(field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        key = field;
                    }
                }
            }
            this.fields = columns.toArray(new Field[0]);
            this.primaryKey = key;
        }

        Field field(String name) {
            for (Field field : fields) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
        }

        <E> E newInstance(Class<E> modelType) {
            try {
                Constructor<E> constructor = modelType.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create a '" + modelType.getSimpleName() + "': it needs a no-argument constructor.", e);
            }
        }

        Object get(Object row, Field field) {
            try {
                return field.get(row);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object row, Field field, Object value) {
            try {
                field.set(row, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object[] read(Object row) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = get(row, fields[i]);
            }
            return values;
        }

        void write(Object row, Object[] values) {
            for (int i = 0; i < fields.length; i++) {
                set(row, fields[i], values[i]);
            }
        }
    }
}
