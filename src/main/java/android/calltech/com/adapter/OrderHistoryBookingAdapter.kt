/*
 * Shows a list of booked canteen orders, one row per DataOrderBooking, with student name, level,
 * order number, amount with the lbl_sar string appended, date and a status label. The host assigns
 * canteenOrders before the list is laid out and passes an OrderInterface. Row taps reach
 * orderDetail only when the adapter was built with actionOrders true. In Arabic mode the row shows
 * the Arabic level text and runs the creation date through Constants.convertToAr.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.model.DataOrderBooking
import android.calltech.com.utilities.Constants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_pre_orders.view.*

class OrderHistoryBookingAdapter(val listener: OrderInterface,
                                 private val actionOrders: Boolean) :
        RecyclerView.Adapter<OrderHistoryBookingAdapter.ViewHolder>() {

    // Must be assigned before RecyclerView first asks for the item count; reading an unset
    // lateinit property throws UninitializedPropertyAccessException.
    lateinit var canteenOrders: List<DataOrderBooking>

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every row gets the same listener and actionOrders flag, so all rows share one click
        // behaviour.
        holder.bind(canteenOrders[position], listener, actionOrders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_pre_orders, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (canteenOrders.isEmpty()) 0 else canteenOrders.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Sets the row's text from the given order each time a recycled row is reused for a new
         * position.
         */
        fun bind(canteenOrder: DataOrderBooking, listner: OrderInterface?, actionOrders: Boolean) {
            itemView.tvStudentName.text = canteenOrder.studentName
            if (Constants.isLangArabic()) {
                itemView.tvStudentLevels.text = canteenOrder.studentLevelsAr
            } else {
                itemView.tvStudentLevels.text = canteenOrder.studentLevels
            }
            itemView.tvOrderId.text = canteenOrder.orderNumber
            itemView.tvAmountPaid.text =
                    "${canteenOrder.orderAmount} ${itemView.resources.getString(R.string.lbl_sar)}"
            if (Constants.isLangArabic()) {
                // created is forced non-null here, so Arabic mode needs a creation date on every
                // order.
                itemView.tvOrderDate.text = Constants.convertToAr(canteenOrder.created!!)
            } else {
                itemView.tvOrderDate.text = canteenOrder.created
            }
            // Order status codes as sent by the server
            when (canteenOrder.isAccepted) {
                0 -> {
                    itemView.tvOrderStatus.text =
                            itemView.resources.getString(R.string.lblStatusPending)
                }
                1 -> {
                    itemView.tvOrderStatus.text =
                            itemView.resources.getString(R.string.lblStatusInProgress)
                }
                2 -> {
                    itemView.tvOrderStatus.text =
                            itemView.resources.getString(R.string.lblStatusPrepared)
                }
                3 -> {
                    itemView.tvOrderStatus.text =
                            itemView.resources.getString(R.string.lblStatusDelivered)
                }
                -1 -> {
                    itemView.tvOrderStatus.text =
                            itemView.resources.getString(R.string.lblStatusDeclined)
                }
                -2 -> {
                    itemView.tvOrderStatus.text =
                            itemView.resources.getString(R.string.lblStatusCanceled)
                }
            }
            // The click listener is attached to every row, but with actionOrders false a tap does
            // nothing.
            itemView.linOrderItem.setOnClickListener {
                if (actionOrders) {
                    listner!!.orderDetail(canteenOrder)
                }
            }
        }
    }

    // Callback the host implements to open the order whose row was tapped.
    interface OrderInterface {
        fun orderDetail(canteenOrder: DataOrderBooking)
    }

}
