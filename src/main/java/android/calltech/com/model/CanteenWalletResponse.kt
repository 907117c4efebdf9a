/*
 * Holds canteen and seller balances, each defaulting to zero.
 */
package android.calltech.com.model

data class CanteenWalletResponse(
    val canteen_balance: Double = 0.00,
    val seller_balance: Double = 0.00
)
