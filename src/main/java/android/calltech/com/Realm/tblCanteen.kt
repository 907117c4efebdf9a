/*
 * Realm row for a canteen, keyed by canteen_id. It refers to its school and user only through
 * plain Int and String id fields, not Realm links. The accessors read and write the fields
 * directly, with no validation.
 */
package android.calltech.com.Realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class tblCanteen : RealmObject() {
    /**
     * Realm enforces uniqueness on this key: inserting a second row with the same canteen_id
     * fails, unless an update-style copy is used, which overwrites the row.
     */
    @PrimaryKey
    internal var canteen_id: Int =0
    /**
     * Nullable, unlike the key, so a stored name may be null even though new objects start with
     * "".
     */
    internal var canteen_name: String? = ""
    internal var school_id: Int = 0
    internal var user_unique_id: String? = ""

    fun getCanteen_id(): Int {
        return canteen_id
    }

    fun setCanteen_id(canteen_id: Int) {
        this.canteen_id = canteen_id
    }

    fun getCanteen_name(): String? {
        return canteen_name
    }

    fun setCanteen_name(canteen_name: String?) {
        this.canteen_name = canteen_name
    }

    fun getUser_unique_id(): String? {
        return user_unique_id
    }

    fun setUser_unique_id(user_unique_id: String?) {
        this.user_unique_id = user_unique_id
    }

    fun getSchool_id(): Int {
        return school_id
    }

    fun setSchool_id(school_id: Int) {
        this.school_id = school_id
    }
}
