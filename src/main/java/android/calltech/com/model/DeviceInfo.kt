package android.calltech.com.model

import com.google.gson.annotations.SerializedName

/**
 * The app versions the server knows for this device, sent with the User of ValidateCanteenDevice.
 * Every field has a default, so a reply without one of them still parses. The two flags are read
 * through is_force_update_required() and is_update_required(); in the JSON they are
 * "is_force_update_required" and "is_update_required" (the names without "is_" are accepted too).
 */
data class DeviceInfo(
    val store_version: String = "",
    @SerializedName(value = "is_force_update_required", alternate = ["force_update_required"])
    val force_update_required: Boolean = false,
    @SerializedName(value = "is_update_required", alternate = ["update_required"])
    val update_required: Boolean = false
) {
    /**
     * True when this version may no longer be used: the update prompt then has no "later" button.
     */
    fun is_force_update_required(): Boolean = force_update_required

    /**
     * True when a newer version is in the store.
     */
    fun is_update_required(): Boolean = update_required
}
