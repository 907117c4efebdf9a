/*
 * Shows canteen order bookings in a RecyclerView: each row gets student name, level, order number,
 * amount with the lbl_sar suffix, creation date and a status label picked from the isAccepted
 * code, using Arabic fields and a converted date when Constants reports Arabic. When actionOrders
 * is true the row is also tinted by status, with a coloured background plus white or black text on
 * every label and value. Tapping a row passes its order to the OrderInterface given to the
 * constructor. canteenOrders must be assigned before the RecyclerView asks for a count, and
 * nothing here notifies the RecyclerView after it changes.
 */
package android.calltech.com.adapter

import android.annotation.SuppressLint
import android.calltech.com.R
import android.calltech.com.model.DataOrderBooking
import android.calltech.com.utilities.Constants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class OrderBookingAdapter(
    val listener: OrderInterface,
    private val actionOrders: Boolean
) : RecyclerView.Adapter<OrderBookingAdapter.ViewHolder>() {

    /**
     * Set from outside after construction; reading it through getItemCount or onBindViewHolder
     * before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var canteenOrders: List<DataOrderBooking>

    /**
     * Passes the adapter's listener and actionOrders flag with each order, so every row shares one
     * callback and one tinting mode.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(canteenOrders[position], listener, actionOrders)
    }

    /**
     * Every row uses the item_pre_orders layout whatever the viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pre_orders, parent, false)
        return ViewHolder(v)
    }

    /**
     * Both branches give the list size, so an empty list yields 0 and the result is just
     * canteenOrders.size.
     */
    override fun getItemCount(): Int {
        return if (canteenOrders.isEmpty()) {
            0
        } else {
            canteenOrders.size
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Suppresses the lint warning about building displayed text by concatenation, which the
         * amount lines below do.
         */
        @SuppressLint("SetTextI18n")
        fun bind(canteenOrder: DataOrderBooking, listner: OrderInterface?, actionOrders: Boolean) {
            // The name is set the same way in both languages; only levels and date differ by
            // language.
            itemView.findViewById<TextView>(R.id.tvStudentName).text = canteenOrder.studentName
            // Language is read from Constants rather than from an activity and checked on every
            // bind, so reused rows follow the current setting.
            if (Constants.isLangArabic()){
                itemView.findViewById<TextView>(R.id.tvStudentLevels).text =
                    canteenOrder.studentLevelsAr
                itemView.findViewById<TextView>(R.id.tvOrderId).text = canteenOrder.orderNumber
                // The amount text is the amount's toString, a space, then the lbl_sar string: an
                // amount of 12.5 appears as "12.5" followed by a space and that label.
                itemView.findViewById<TextView>(R.id.tvAmountPaid).text =
                    canteenOrder.orderAmount.toString() + " " + itemView.resources.getString(R.string.lbl_sar)
                // created is force-unwrapped, so an order with a null created value throws
                // NullPointerException during binding; in Arabic mode the value is passed through
                // Constants.convertToAr before display.
                itemView.findViewById<TextView>(R.id.tvOrderDate).text =
                    Constants.convertToAr(canteenOrder.created!!)
            }else{
                itemView.findViewById<TextView>(R.id.tvStudentLevels).text =
                    canteenOrder.studentLevels
                itemView.findViewById<TextView>(R.id.tvOrderId).text = canteenOrder.orderNumber
                itemView.findViewById<TextView>(R.id.tvAmountPaid).text =
                    canteenOrder.orderAmount.toString() + " " + itemView.resources.getString(R.string.lbl_sar)
                // The non-Arabic branch shows created exactly as stored, with the same non-null
                // requirement.
                itemView.findViewById<TextView>(R.id.tvOrderDate).text =
                    canteenOrder.created!!
            }
            // isAccepted selects both the status string and, when actionOrders is set, the colour
            // scheme: 0 pending, 1 in progress, 2 prepared, 3 delivered, -1 declined, -2 canceled.
            // Any other value matches no branch, so status text, background and text colours stay
            // whatever the reused view last showed.
            when (canteenOrder.isAccepted) {
                0 -> {
                    itemView.findViewById<TextView>(R.id.tvOrderStatus).text =
                        itemView.resources.getString(R.string.lblStatusPending)
                    // Without actionOrders no colour is touched in any branch, so rows keep the
                    // layout's default background and text colours.
                    if (actionOrders) {
                        // A colour resource loaded through getDrawable yields a ColorDrawable, so
                        // the whole linOrderItem container becomes a flat block of the pending
                        // colour.
                        itemView.findViewById<LinearLayout>(R.id.linOrderItem).background =
                            itemView.resources.getDrawable(
                                R.color.order_status_pending
                            )
                        // The same twelve label and value TextViews are coloured in every status
                        // branch, white here, so a reused row never mixes text colours from two
                        // statuses.
                        itemView.findViewById<TextView>(R.id.lblStart)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderId)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblOrderOn)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderDate)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                    }
                }
                // In progress uses the same white text as pending; only the status string and
                // background resource differ.
                1 -> {
                    itemView.findViewById<TextView>(R.id.tvOrderStatus).text =
                        itemView.resources.getString(R.string.lblStatusInProgress)
                    if (actionOrders) {
                        // Background comes from order_status_in_progress; the twelve text colours
                        // that follow match the pending branch.
                        itemView.findViewById<LinearLayout>(R.id.linOrderItem).background =
                            itemView.resources.getDrawable(R.color.order_status_in_progress)
                        itemView.findViewById<TextView>(R.id.lblStart)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderId)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblOrderOn)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderDate)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                    }
                }
                // Prepared is the last status drawn with white text.
                2 -> {
                    itemView.findViewById<TextView>(R.id.tvOrderStatus).text =
                        itemView.resources.getString(R.string.lblStatusPrepared)
                    if (actionOrders) {
                        // Background comes from order_status_prepared, followed by the same twelve
                        // white text colours.
                        itemView.findViewById<LinearLayout>(R.id.linOrderItem).background =
                            itemView.resources.getDrawable(R.color.order_status_prepared)
                        itemView.findViewById<TextView>(R.id.lblStart)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderId)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblOrderOn)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderDate)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.lblStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                        itemView.findViewById<TextView>(R.id.tvStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.white))
                    }
                }
                // Delivered shows lblStatusDelivered and, in action mode, the
                // order_status_delivered background.
                3 -> {
                    itemView.findViewById<TextView>(R.id.tvOrderStatus).text =
                        itemView.resources.getString(R.string.lblStatusDelivered)
                    if (actionOrders) {
                        itemView.findViewById<LinearLayout>(R.id.linOrderItem).background =
                            itemView.resources.getDrawable(R.color.order_status_delivered)
                        // From delivered onward the twelve views turn black, fully resetting a row
                        // reused from a white-text status.
                        itemView.findViewById<TextView>(R.id.lblStart)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderId)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblOrderOn)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderDate)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                    }
                }
                -1 -> {
                    // Declined is code -1; it and canceled are the only negative codes handled.
                    itemView.findViewById<TextView>(R.id.tvOrderStatus).text =
                        itemView.resources.getString(R.string.lblStatusDeclined)
                    if (actionOrders) {
                        // order_status_declined is also used by the canceled branch, so declined
                        // and canceled rows look alike apart from the status text.
                        itemView.findViewById<LinearLayout>(R.id.linOrderItem).background =
                            itemView.resources.getDrawable(R.color.order_status_declined)
                        itemView.findViewById<TextView>(R.id.lblStart)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderId)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblOrderOn)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderDate)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                    }
                }
                -2 -> {
                    // Canceled, code -2, differs from declined only in the status string.
                    itemView.findViewById<TextView>(R.id.tvOrderStatus).text =
                        itemView.resources.getString(R.string.lblStatusCanceled)
                    if (actionOrders) {
                        // The same declined background and black text as the -1 branch.
                        itemView.findViewById<LinearLayout>(R.id.linOrderItem).background =
                            itemView.resources.getDrawable(R.color.order_status_declined)
                        itemView.findViewById<TextView>(R.id.lblStart)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderId)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblOrderOn)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderDate)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvAmountPaid)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvOrderStatus)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvStudentLevels)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.lblStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                        itemView.findViewById<TextView>(R.id.tvStudentName)
                            .setTextColor(itemView.resources.getColor(R.color.black))
                    }
                }
            }
            // The listener is reattached on each bind so its closure holds the order now shown;
            // tapping anywhere on linOrderItem reports it.
            itemView.findViewById<LinearLayout>(R.id.linOrderItem).setOnClickListener {
                // The adapter always passes its non-null listener, so this force-unwrap throws
                // only if bind is called elsewhere with null.
                listner!!.orderDetail(canteenOrder)
            }
        }
    }

    /**
     * Callback that receives the DataOrderBooking bound to the tapped row.
     */
    interface OrderInterface {
        fun orderDetail(canteenOrder: DataOrderBooking)
    }
}
