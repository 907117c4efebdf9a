/*
 * Lists canteen products with name, stock, price and image, and lets the user add or remove them
 * through OrderUpdateListner. The host sets serverProducts and forbiddenProductsIds before
 * binding. A product whose id is in the forbidden list gets a grey add button, and tapping it
 * shows a toast instead of calling onAddOrder. Each row switches between a single add-to-cart
 * control and plus/minus controls based on the product's cart_quantity, so a row only changes when
 * the host updates that value and the row is bound again.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.model.DataCanteen
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.item_order_product.view.*

class OrderProductAdapter(private val orderUpdateListner: OrderUpdateListner):
    RecyclerView.Adapter<OrderProductAdapter.ViewHolder>() {

    // Both lists are read on every bind and must be assigned before the adapter is used; the
    // forbidden ids are matched against product_id.
    lateinit var serverProducts: ArrayList<DataCanteen>
    lateinit var forbiddenProductsIds: ArrayList<Int>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_order_product, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        if (serverProducts.size == 0)
            return 0
        else
            return serverProducts.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The forbidden list is passed as the same object, so a later change to it shows on the
        // next bind of each row.
        holder.bind(serverProducts[position], forbiddenProductsIds,orderUpdateListner)
    }

    interface OrderUpdateListner {
        fun onAddOrder(dataCanteen: DataCanteen)
        fun onRemoveOrder(dataCanteen: DataCanteen)
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
                product: DataCanteen, forbiddenProducts: ArrayList<Int>,
                orderUpdateListner: OrderUpdateListner
        ) {

            itemView.txtProductName.text = product.product_name
            itemView.txtProductStock.text =
                "${itemView.resources.getString(R.string.lbl_units)} ${product.product_stock}"
            itemView.txtProductPrice.text =
                "${product.product_price} ${itemView.resources.getString(R.string.lbl_sar)}"
            // The button and its surrounding layout run the same forbidden check, so a tap on
            // either adds the product or shows forbidden_message.
            itemView.btnAddToCart.setOnClickListener {
                if (forbiddenProducts.contains(product.product_id)) {
                    Toast.makeText(itemView.context, itemView.resources.getString(R.string.forbidden_message), Toast.LENGTH_SHORT).show()
                } else {
                    orderUpdateListner.onAddOrder(product)
                }
            }
            itemView.relAddToCart.setOnClickListener {
                if (forbiddenProducts.contains(product.product_id)) {
                    Toast.makeText(itemView.context, itemView.resources.getString(R.string.forbidden_message), Toast.LENGTH_SHORT).show()
                } else {
                    orderUpdateListner.onAddOrder(product)
                }

            }

            // The plus and minus buttons sit in relAddButtons, which is shown only when
            // cart_quantity is above zero.
            itemView.btnAddProduct.setOnClickListener {

               orderUpdateListner.onAddOrder(product)
            }
            itemView.btnSubtractProduct.setOnClickListener {

                orderUpdateListner.onRemoveOrder(product)
            }
            // For example, quantity 0 shows the add-to-cart control, 1 shows the count with the
            // delete icon in place of minus, and 3 shows the count with the minus icon.
            if (product.cart_quantity > 0){
               itemView.relAddButtons.visibility = View.VISIBLE
               itemView.relAddToCart.visibility = View.GONE
                if (product.cart_quantity == 1){
                   itemView.imgMinus.visibility = View.GONE
                   itemView.imgDelete.visibility = View.VISIBLE
                }else{
                  itemView.imgDelete.visibility = View.GONE
                  itemView.imgMinus.visibility = View.VISIBLE
                }
               itemView.productQuantity.text = product.cart_quantity.toString()
            }
            else{
             itemView.relAddToCart.visibility = View.VISIBLE
             itemView.relAddButtons.visibility = View.GONE
            }

            // The background is set on every bind so a recycled row does not keep another
            // product's grey or normal look.
            if (forbiddenProducts.contains(product.product_id)) {
                itemView.btnAddToCart.background =
                    itemView.context.resources.getDrawable(R.drawable.button_rounded_grey)
            } else {
                itemView.btnAddToCart.background =
                    itemView.context.resources.getDrawable(R.drawable.rounded_home_buttons)
            }

            // A null or empty image path falls back to the bundled product_thumbnail; both
            // branches center-crop the image and round its corners with a 16-pixel radius.
            if (product.product_image != null && !product.product_image!!.isEmpty()) {
                Glide.with(itemView.context).load(product.product_image!!.trim()).apply(
                    RequestOptions().transforms(
                        CenterCrop(),
                        RoundedCorners(16)
                    )
                ).into(
                    itemView.imgProduct
                )
            } else {
                Glide.with(itemView.context).load(R.drawable.product_thumbnail).apply(
                    RequestOptions().transforms(
                        CenterCrop(),
                        RoundedCorners(16)
                    )
                ).into(
                    itemView.imgProduct
                )
            }
        }
    }

}
