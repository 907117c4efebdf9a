/*
 * Defines a Realm-persisted product record: each stored row is one product keyed by its id, with
 * its pricing, stock, category and canteen fields.
 */
package android.calltech.com.Realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class tblProducts: RealmObject() {

    /**
     * Realm keeps product_id unique, so two new objects both left at the default 0 collide when
     * inserted.
     */
    @PrimaryKey
    var product_id : Int = 0
    var product_name : String? = ""
    var product_image : String? = ""
    var product_code : String? = ""
    var product_color : String? = ""
    var product_stock : Int = 0
    var product_description : String? = ""
    var base_price : Double = 0.0
    var product_price : Double = 0.0
    var category_id : Int = 0
    var category_name : String? = ""
    var category_name_ar : String? = ""
    var canteen_id : Int = 0
    var is_forbidden : Boolean = false
    var product_calories : Int? = 0

}
