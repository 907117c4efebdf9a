/*
 * Binds cart entries to item_cart_product rows, showing the name, unit price, quantity and line
 * total. Plus and minus taps go to the OrderUpdateListner the caller supplies. Nothing here edits
 * cartProducts or the quantities; a row shows a new value only after the owner changes the data
 * and the row is bound again. Product images load through Glide, with a bundled thumbnail as the
 * fallback.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.model.DataCanteen
import android.calltech.com.utilities.Constants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_cart_product.view.*

class CartProductAdapter(private val orderUpdateListner: OrderProductAdapter.OrderUpdateListner) :
    RecyclerView.Adapter<CartProductAdapter.ViewHolder>() {
    // lateinit, so it must be set before the RecyclerView asks for the item count. Assigning it
    // does not notify the RecyclerView.
    lateinit var cartProducts: ArrayList<DataCanteen>

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(cartProducts[position], orderUpdateListner)
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {

        fun bind(product: DataCanteen, orderUpdateListner: OrderProductAdapter.OrderUpdateListner){
            itemView.txtTitle.text = product.product_name
            // The line total is quantity times unit price, rounded to two decimals; for example, 3
            // × 2.5 gives "7.50". String.format uses the default locale, which can change the
            // digits or the decimal mark, so the text is passed through Constants.convertToEnglish
            // before display.
            val lineTotal = String.format(
                "%.2f",
                product.cart_quantity * product.product_price
            )
            itemView.txtPrice.text = (Constants.convertToEnglish(lineTotal)).toString()+" "+itemView.resources.getString(R.string.lbl_sar)
            itemView.productQuantity.text = product.cart_quantity.toString()
            itemView.txtProductPrice.text = product.product_price.toString() + " " + itemView.resources.getString(R.string.lbl_sar)
            itemView.txtQuantity.text = product.cart_quantity.toString()
            // At quantity 1, the delete icon replaces the minus icon. The subtract button still
            // calls onRemoveOrder either way, so what happens at 1 is up to the listener.
            if(product.cart_quantity == 1)
            {
                itemView.imgMinus.visibility = View.GONE
                itemView.imgDelete.visibility = View.VISIBLE
            }else
            {
                itemView.imgDelete.visibility = View.GONE
                itemView.imgMinus.visibility = View.VISIBLE
            }
            itemView.btnAddProduct.setOnClickListener{
                orderUpdateListner.onAddOrder(product)
            }
            itemView.btnSubtractProduct.setOnClickListener {
                orderUpdateListner.onRemoveOrder(product)
            }
            // A null or empty image URL falls back to the bundled thumbnail. Both branches apply a
            // center crop and then 16-pixel rounded corners, in that order.
            if(product.product_image == null || product.product_image!!.isEmpty()) {
                Glide.with(itemView.context)
                    .load(R.drawable.product_thumbnail)
                    .apply(
                        RequestOptions()
                            .transforms(
                                CenterCrop(),
                                RoundedCorners(16)
                            )
                    )
                    .into(itemView.imgProduct)

            }else{
                // The URL is trimmed first, so any leading or trailing whitespace never reaches
                // Glide.
                Glide.with(itemView.context)
                    .load(product.product_image!!.trim())
                    .apply(
                        RequestOptions()
                            .transforms(
                                CenterCrop(),
                                RoundedCorners(16)
                            )
                    )
                    .into(itemView.imgProduct)

            }

        }




    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_cart_product, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        if (cartProducts.size == 0) {
            return 0
        }
        return cartProducts.size
    }

}
