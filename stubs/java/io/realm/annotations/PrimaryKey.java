// A stand-in for Realm Java (io.realm) written for this project because Realm's engine is Android
// native code (librealm-jni.so) that cannot be loaded on the JVM.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field whose value identifies a row: createObject takes it, and insertOrUpdate and
 * copyToRealmOrUpdate replace the stored row that has the same value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
