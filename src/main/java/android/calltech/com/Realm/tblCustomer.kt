/*
 * Realm row describing a student, keyed by the student_unique_id string. It holds identity fields
 * (names, card id, profile image), school placement (level, grade, section, school id) and three
 * money amounts. Each accessor is a direct read or write with no validation or cross-field checks.
 * The same student_unique_id string also appears in tblCart rows, which is how cart lines are tied
 * to a student without a Realm relation.
 */
package android.calltech.com.Realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class tblCustomer : RealmObject() {
    /**
     * Its type is inferred as non-null String from the initializer. As the primary key it must be
     * unique, so saving a second student with the same id either fails or, with an update-style
     * copy, overwrites the first.
     */
    @PrimaryKey
    internal var student_unique_id = ""
    internal var student_name: String = ""
    internal var student_full_name: String =""
    /**
     * Non-null String, so a student without a card must still store some string value here.
     */
    internal var card_id: String = ""
    /**
     * Stores only a string reference to the image, not image data.
     */
    internal var student_profile_image: String? = ""
    internal var student_level: String? =""
    internal var student_grade: String? = ""
    /**
     * Section is a nullable Int, while level and grade are nullable Strings, so callers must
     * handle null separately for each.
     */
    internal var student_section: Int?=0
    internal var school_id: Int=0
    /**
     * daily_left_limit, balance_amount and daily_withdraw_limit are independent fields. Nothing
     * here keeps daily_left_limit at or below daily_withdraw_limit, or deducts from
     * balance_amount.
     */
    internal var daily_left_limit: Double = 0.0
    /**
     * A binary Double cannot hold most decimal amounts exactly. For example, storing 0.1 plus 0.2
     * gives 0.30000000000000004, so equality checks on money values can fail unless the caller
     * rounds them.
     */
    internal var balance_amount: Double = 0.0
    internal var daily_withdraw_limit: Double = 0.0

    fun getStudent_unique_id(): String {
        return student_unique_id
    }

    fun setStudent_unique_id(student_unique_id: String) {
        this.student_unique_id = student_unique_id
    }

    fun getStudent_name(): String {
        return student_name
    }

    fun setStudent_name(student_name: String) {
        this.student_name = student_name
    }

    fun getStudent_full_name(): String {
        return student_full_name
    }

    fun setStudent_full_name(student_full_name: String) {
        this.student_full_name = student_full_name
    }

    fun getCard_id(): String {
        return card_id
    }

    fun setCard_id(card_id: String) {
        this.card_id = card_id
    }

    fun getStudent_profile_image(): String? {
        return student_profile_image
    }

    fun setStudent_profile_image(student_profile_image: String?) {
        this.student_profile_image = student_profile_image
    }

    fun getStudent_level(): String? {
        return student_level
    }

    fun setStudent_level(student_level: String?) {
        this.student_level = student_level
    }

    fun getStudent_grade(): String? {
        return student_grade
    }

    fun setStudent_grade(student_grade: String?) {
        this.student_grade = student_grade
    }

    fun getStudent_section(): Int? {
        return student_section
    }

    fun setStudent_section(student_section: Int?) {
        this.student_section = student_section
    }

    fun getSchool_id(): Int {
        return school_id
    }

    fun setSchool_id(school_id: Int) {
        this.school_id = school_id
    }

    fun getDaily_left_limit(): Double {
        return daily_left_limit
    }

    fun setDaily_left_limit(daily_left_limit: Double) {
        this.daily_left_limit = daily_left_limit
    }

    fun getBalance_amount(): Double {
        return balance_amount
    }

    fun setBalance_amount(balance_amount: Double) {
        this.balance_amount = balance_amount
    }

    fun getDaily_withdraw_limit(): Double {
        return daily_withdraw_limit
    }

    fun setDaily_withdraw_limit(daily_withdraw_limit: Double) {
        this.daily_withdraw_limit = daily_withdraw_limit
    }
}
