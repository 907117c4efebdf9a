package android.calltech.com.model

/**
 * Every field has a default, so School() builds the empty request of GetCanteenToSeller (the
 * server answers for the signed-in seller).
 */
data class School(
    var school_id: Int = 0,
    var school_name: String? = ""
)
