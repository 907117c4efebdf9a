/*
 * Shows canteen products as RecyclerView rows, each inflated from item_product and filled by
 * ViewHolder.bind from one DataCanteen entry of serverProducts. bind fills the title, description,
 * price, calories, stock and image views. It also sets a card click that opens
 * ProductDetailActivity with the product id. The list has to be assigned before the RecyclerView
 * first asks for the item count.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.activities.products.ProductDetailActivity
import android.calltech.com.model.DataCanteen
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class ProductListAdapter : RecyclerView.Adapter<ProductListAdapter.ViewHolder>() {

    /**
     * Must be assigned before the adapter is attached, because getItemCount reads it and reading
     * an unassigned lateinit property throws. Adapter positions index straight into this list.
     */
    lateinit var serverProducts: ArrayList<DataCanteen>


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(serverProducts[position])
    }

    /**
     * attachToRoot is false because RecyclerView adds the row itself, while the parent still
     * supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_product, parent, false)
        )
    }

    override fun getItemCount(): Int {
        if(serverProducts.size == 0){
            return 0
        }
        return serverProducts.size
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up by id on every bind rather than cached in the holder.
         */
        fun bind(product: DataCanteen) {

            itemView.findViewById<TextView>(R.id.txtTitle).text = product.product_name

             // A null or empty description shows the lbl_no_description string instead of blank
             // text.
             if(product.product_description.isNullOrEmpty()){
                 itemView.findViewById<TextView>(R.id.txtDescription).text = itemView.resources.getString(R.string.lbl_no_description)
             }
             else {
                 itemView.findViewById<TextView>(R.id.txtDescription).text =
                     product.product_description
             }

            itemView.findViewById<TextView>(R.id.txtPrice).text = product.product_price.toString()

            // Calories read as "<value> <label>", while units put the label first: "<label>
            // <stock>".
            itemView.findViewById<TextView>(R.id.tvCalories).text =
                "${product.product_calories} ${itemView.resources.getString(R.string.lbl_calories)}"

            itemView.findViewById<TextView>(R.id.tvUnits).text =
                "${itemView.resources.getString(R.string.lbl_units)} ${product.product_stock.toString()}"

            // The listener is replaced on every bind, so a recycled row opens the product it
            // currently shows. Only the id is passed, under the "product_id" extra.
            itemView.findViewById<CardView>(R.id.cardProduct).setOnClickListener {

                var intent = Intent(itemView.context, ProductDetailActivity::class.java)
                intent.putExtra("product_id",product.product_id)
                itemView.context.startActivity(intent)
            }





            // Both branches centre-crop and then round corners by 16 pixels. A null or empty image
            // shows the bundled thumbnail; otherwise surrounding whitespace is trimmed from the
            // path before loading.
            if(product.product_image.isNullOrEmpty()){
                Glide.with(itemView.context)
                    .load(R.drawable.product_thumbnail)
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(16)))
                    .into(itemView.findViewById<ImageView>(R.id.imgProduct))
            }
            else{
                Glide.with(itemView.context)
                    .load(product.product_image!!.trim())
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(16)))
                    .into(itemView.findViewById<ImageView>(R.id.imgProduct))
            }

        }

    }


}
