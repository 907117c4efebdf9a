/*
 * Realm-persisted holder for a single Int value, defaulting to 0, exposed through an explicit
 * getter and setter.
 */
package android.calltech.com.Realm

import io.realm.RealmObject

open class IntObject : RealmObject(){
    private var value: Int = 0

    fun getValue(): Int {
        return value
    }

    fun setValue(value: Int) {
        this.value = value
    }

}
