/*
 * Binds a list of canteen orders to item_orders rows and reports row taps through the
 * OrderInterface passed in. canteenOrders is lateinit, so it must be assigned before the
 * RecyclerView first asks for the item count. Each bind uses Constants.isLangArabic() to pick the
 * Arabic or default text for levels and date, and labels the row as a pre-order or a direct order.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.model.DataCanteenOrder
import android.calltech.com.utilities.Constants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_orders.view.*

class CanteenOrderAdapter(val listner: OrderInterface) :
    RecyclerView.Adapter<CanteenOrderAdapter.ViewHolder>() {
    // getItemCount and onBindViewHolder read this field directly. Assigning a new list does not
    // notify the RecyclerView on its own.
    lateinit var canteenOrders: List<DataCanteenOrder>

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(canteenOrders[position], listner)
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        fun bind(canteenOrder: DataCanteenOrder, listner: OrderInterface?)
        {
            itemView.tvStudentName.text = canteenOrder.studentName
            if(Constants.isLangArabic()) {
                itemView.tvStudentLevels.text = canteenOrder.studentLevelsAr
            }else {
                itemView.tvStudentLevels.text = canteenOrder.studentLevels
            }
            itemView.tvOrderId.text = canteenOrder.orderNumber.toString()
            itemView.tvAmountPaid.text = canteenOrder.orderAmount.toString() + " " + itemView.resources.getString(R.string.lbl_sar)
            // created must be non-null in both branches, because the !! throws on null.
            if(Constants.isLangArabic()) {
                itemView.tvOrderDate.text = Constants.convertToAr(canteenOrder.created!!)
            }else {
                itemView.tvOrderDate.text = canteenOrder.created!!
            }
            // Each bind replaces the previous listener, so a recycled row always reports the order
            // it currently shows.
            itemView.linOrderItem.setOnClickListener {
                listner!!.orderDetail(canteenOrder)
            }
            // The comparison is against true, so both null and false show the direct-order label.
            if(canteenOrder.preOrder == true) {
                itemView.tvOrderType.text = itemView.resources.getString(R.string.lblPreOrders)
            }
            else {
                itemView.tvOrderType.text = itemView.resources.getString(R.string.lblDirectOrders)
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_orders, parent, false)
        return ViewHolder(v)
    }
    override fun getItemCount(): Int {
        return if (canteenOrders.isEmpty()) {
            0
        } else canteenOrders.size
    }

    interface OrderInterface {
        fun orderDetail(canteenOrder: DataCanteenOrder)
    }
}
