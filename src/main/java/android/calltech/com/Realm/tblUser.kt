/*
 * Defines a Realm-persisted user record, one row per user keyed by user_id, holding profile, name
 * parts, canteen, subscription flags and auth token.
 */
package android.calltech.com.Realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class tblUser : RealmObject() {

    /**
     * Realm keeps user_id unique, so saving a second object with the same id fails unless written
     * as an update.
     */
    @PrimaryKey
    var user_id: Int = 0
    var user_name: String? = ""
    var mobile: String? = ""
    var user_unique_id: String? = ""
    var user_profile_image: String? = ""
    var user_identity: String? = ""
    var user_identity_image: String? = ""
    var first_name: String? = ""
    var second_name: String? = ""
    var third_name: String? = ""
    var fourth_name: String? = ""
    var canteen_id: Int = 0
    var user_type_id: Int = 0
    var canteen_name: String = ""
    var is_school_subscribed: Boolean? = false
    var is_subscribed: Boolean? = false
    var eligible_subscription_id: String? = ""
    var current_subscription_id: String? = ""
    var to_upgrade: Boolean? = true
    var to_downgrade: Boolean? = true
    /**
     * auth_token and canteen_name are non-null, so Realm rejects null for them.
     */
    var auth_token: String = ""

}
