/*
 * Realm row for one cart line, holding a product's quantity, price and name for a student. The
 * accessors are plain field reads and writes. No totals are computed here, so any price times
 * quantity arithmetic happens in the callers.
 */
package android.calltech.com.Realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class tblCart : RealmObject() {

    /**
     * The key is product_id alone, not product plus student. So the same product can exist in only
     * one row in the Realm, whatever student_unique_id it carries, and a second insert for that
     * product hits the uniqueness rule.
     */
    @PrimaryKey
    internal var product_id: Int = 0
    internal var student_unique_id: String =""
    internal var cart_id: Int = 0
    /**
     * Not checked here, so zero or negative quantities are stored as given.
     */
    internal var product_quanity: Int = 0
    /**
     * product_price and base_price are kept as two separate Doubles; this class never derives one
     * from the other.
     */
    internal var product_price: Double = 0.0
    internal var product_name: String = ""
    internal var base_price: Double = 0.0

    fun getProduct_id(): Int {
        return product_id
    }

    fun setProduct_id(product_id: Int) {
        this.product_id = product_id
    }

    fun getStudent_unique_id(): String {
        return student_unique_id
    }

    fun setStudent_unique_id(student_unique_id: String) {
        this.student_unique_id = student_unique_id
    }

    fun getCart_id(): Int {
        return cart_id
    }

    fun setCart_id(cart_id: Int) {
        this.cart_id = cart_id
    }

    fun getProduct_quanity(): Int {
        return product_quanity
    }

    fun setProduct_quanity(product_quanity: Int) {
        this.product_quanity = product_quanity
    }

    fun getProduct_price(): Double {
        return product_price
    }

    fun setProduct_price(product_price: Double) {
        this.product_price = product_price
    }

    fun getProduct_name(): String {
        return product_name
    }

    fun setProduct_name(product_name: String) {
        this.product_name = product_name
    }

    fun getBase_price(): Double {
        return base_price
    }

    fun setBase_price(base_price: Double) {
        this.base_price = base_price
    }
}
