/*
 * Holds one app-wide set of LiveEvent channels, so that code posting a value and code observing
 * the same property can react to each other without holding a reference. Unlike plain LiveData, a
 * LiveEvent does not replay an earlier value to observers that subscribe later.
 */
package android.calltech.com.helper

import android.calltech.com.model.CanteenOrder
import android.calltech.com.model.CanteenOrderResponse
import android.calltech.com.model.CanteenWalletResponse
import android.calltech.com.model.OrderBookingResponse
import com.hadilq.liveevent.LiveEvent

object EventsListners {

    /**
     * Each channel is created on first access through lazy, which is synchronized by default, so
     * every caller gets the same instance.
     */
    val serviceEvent by lazy { LiveEvent<String>() }
    val proceedWithOrder by lazy { LiveEvent<Boolean>() }
    val refreshOrderProducts by lazy { LiveEvent<Boolean>() }
    val refreshProducts by lazy { LiveEvent<Boolean>() }
    val refreshForbiddenProducts by lazy { LiveEvent<java.util.ArrayList<Int>>() }
    val refreshCategory by lazy { LiveEvent<Boolean>() }
    val deleteProductPicture by lazy { LiveEvent<Boolean>() }
    val refreshUser by lazy { LiveEvent<Boolean>() }
    val cardScannedForOrder by lazy { LiveEvent<String>() }
    val cardScannedForPayment by lazy { LiveEvent<String>() }
    val orderCompleted by lazy { LiveEvent<CanteenOrder>() }
    val orderStatusUpdated by lazy { LiveEvent<CanteenOrder>() }
    val refreshCanteenOrders by lazy { LiveEvent<CanteenOrderResponse>() }
    val refreshBookingOrders by lazy { LiveEvent<OrderBookingResponse>() }
    val refreshPastBookingOrders by lazy { LiveEvent<OrderBookingResponse>() }
    val refreshFutureBookingOrders by lazy { LiveEvent<OrderBookingResponse>() }
    val refreshCanteenWallet by lazy { LiveEvent<CanteenWalletResponse>() }
    val refreshCanteen by lazy { LiveEvent<Boolean>() }
}
