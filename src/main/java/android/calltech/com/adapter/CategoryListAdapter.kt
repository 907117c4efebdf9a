/*
 * Shows categories as buttons, highlights the one whose id equals selectedCategoryId, and reports
 * taps with the category id through categoryListInterface. activity and categories are lateinit
 * and must both be set before any row is bound; activity supplies the language check that picks
 * the Arabic or default name. Changing selectedCategoryId affects only rows bound afterwards,
 * since the adapter never notifies itself.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.base.BaseActivity
import android.calltech.com.model.DataCanteen
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_category.view.*

class CategoryListAdapter(private val categoryClickListner: categoryListInterface) :
    RecyclerView.Adapter<CategoryListAdapter.ViewHolder>() {

    lateinit var activity: BaseActivity
    lateinit var categories: ArrayList<DataCanteen>
    // Starts at 0, so no row is highlighted unless some category has id 0.
    var selectedCategoryId:Int = 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(activity, categories[position], categoryClickListner, selectedCategoryId)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        fun bind(activity: BaseActivity, category: DataCanteen, categoryClickListner: categoryListInterface, selectedCategory:Int){

            if(activity.isLangArabic())
                itemView.btnCategory.text = category.category_name_ar
            else
                itemView.btnCategory.text = category.category_name

            // A tap only reports the id. The highlight moves only after the owner updates
            // selectedCategoryId and the rows are bound again.
            itemView.btnCategory.setOnClickListener {
                categoryClickListner.onCategorySelection(category.category_id)
            }

            // Exactly one drawable is set on every bind, so a recycled row never keeps a stale
            // highlight.
            if(category.category_id == selectedCategory) {
                itemView.btnCategory.background = itemView.resources.getDrawable(R.drawable.button_rounded_nowhite_border)
            }
            else{
                itemView.btnCategory.background = itemView.resources.getDrawable(R.drawable.button_rounded_grey)
            }
        }


    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        if (categories.size == 0) {
            return 0
        }
        return categories.size
    }

    interface categoryListInterface{
        fun onCategorySelection(categoryId: Int)
    }
}
