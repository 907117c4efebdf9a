/*
 * Holds one user's names, identity and image fields, mobile number, auth token, canteen, and
 * subscription and upgrade flags in a single mutable data class.
 */
package android.calltech.com.model

/**
 * Every parameter has a default, so a no-argument constructor exists. Nullable strings start empty
 * rather than null, and ids start at 0. The to_upgrade and to_downgrade flags start true while the
 * other flags start false.
 */
data class DataUser (
    var user_id  : Int = 0,
    var first_name  : String? = "",
    var second_name  : String? = "",
    var third_name  : String? = "",
    var fourth_name  : String? = "",
    var user_name  : String? = "",
    var user_unique_id  : String? = "",
    var user_identity  : String? = "",
    var mobile  : String? = "",
    var user_identity_image  : String? = "",
    var user_profile_image  : String? = "",
    var user_type_id  : Int? = 0,
    var canteen_id  : Int = 0,
    var auth_token  : String? = "",
    var is_subscribed : Boolean = false,
    var eligible_subscription_id : String? = "",
    var current_subscription_id : String? = "",
    var canteen_name : String? = "",
    var to_upgrade : Boolean = true,
    var to_downgrade : Boolean = true,
    var is_school_subscribed : Boolean = false
)
