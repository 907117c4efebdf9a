/*
 * Shows the items of a placed canteen order as read-only rows: product name, unit price, quantity
 * and line total, each price with the lbl_sar string appended. The host assigns cartProducts
 * before the list is used.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.model.CanteenOrderItem
import android.calltech.com.utilities.Constants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_ordered_product.view.*

class OrderedProductAdapter() : RecyclerView.Adapter<OrderedProductAdapter.ViewHolder>() {

    lateinit var cartProducts: ArrayList<CanteenOrderItem>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ordered_product, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        if (cartProducts.size == 0)
            return 0
        else
            return cartProducts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(cartProducts[position])
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(product: CanteenOrderItem) {
            // The name comes from the first entry of products, so that list must be non-null and
            // non-empty.
            itemView.txtTitle.text = product.products!![0].productName
            itemView.txtProductPrice.text =
                "${product.productPrice} ${itemView.resources.getString(R.string.lbl_sar)}"
            itemView.txtQuantity.text = product.productQuantity.toString()
            // The line total is unit price times quantity to two decimals; for example, 2.5 × 3
            // gives "7.50". String.format uses the default locale, and the text then goes through
            // Constants.convertToEnglish before display. productPrice must be non-null.
            val value: String =
                String.format("%.2f", product.productPrice!! * product.productQuantity)
            val valueInEnglish: String = Constants.convertToEnglish(value).toString()
            itemView.txtPrice.text =
                "${valueInEnglish} ${itemView.resources.getString(R.string.lbl_sar)}"
        }
    }

}
