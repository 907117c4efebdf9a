package android.calltech.com.model

/**
 * The request of GetWalletDetailByCardId: the scanned card's id, as upper-case hex.
 */
data class StudentDetailRequest(
    val card_id: String
)
