/*
 * Realm row for a product category, keyed by category_id, holding two name variants and the id of
 * the canteen it belongs to. The link to tblCanteen is a plain Int, not a Realm relation, so
 * deleting a canteen leaves its categories in place.
 */
package android.calltech.com.Realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class tblCategories : RealmObject() {
    /**
     * Must be unique across categories; Realm rejects a plain insert that repeats an existing
     * category_id.
     */
    @PrimaryKey
    internal var category_id: Int = 0
    internal var category_name: String? =""
    internal var category_name_ar: String? =""
    /**
     * Declared Int?, so unlike tblCanteen's non-null key it can store null; a category with a null
     * canteen_id is not attached to any canteen.
     */
    internal var canteen_id: Int? =0

    fun getCategory_id(): Int {
        return category_id
    }

    fun setCategory_id(category_id: Int) {
        this.category_id = category_id
    }

    fun getCategory_name(): String? {
        return category_name
    }

    fun setCategory_name(category_name: String?) {
        this.category_name = category_name
    }

    fun getCategory_name_ar(): String? {
        return category_name_ar
    }

    fun setCategory_name_ar(category_name_ar: String?) {
        this.category_name_ar = category_name_ar
    }

    fun getCanteen_id(): Int? {
        return canteen_id
    }

    fun setCanteen_id(canteen_id: Int?) {
        this.canteen_id = canteen_id
    }
}
