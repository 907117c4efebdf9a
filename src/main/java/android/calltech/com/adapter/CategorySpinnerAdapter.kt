/*
 * Supplies spinner rows from a list of DataCanteen entries, inflating custom_spinner_item once per
 * recycled view and labelling it with the Arabic or default category name according to the hosting
 * BaseActivity. An ItemHolder stored in each row's tag caches the title TextView, so reused rows
 * skip the lookup.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.base.BaseActivity
import android.calltech.com.model.DataCanteen
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

class CategorySpinnerAdapter(
    val context: BaseActivity, var dataSource: List<DataCanteen>
) : BaseAdapter() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Get view for row item
        val rowView: View
        val holder: ItemHolder
        // With no reusable view a row is inflated and its holder saved in the tag; otherwise the
        // holder is read back, so the cast relies on every row coming from this method.
        if (convertView == null) {
            rowView =
                inflater.inflate(R.layout.custom_spinner_item, parent, false)
            holder = ItemHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ItemHolder
        }

        // Language is checked on every call, so a reused row always shows the name for the current
        // setting.
        if (context.isLangArabic()) {
            holder.txtTitle.text = dataSource[position].category_name_ar
        } else {
            holder.txtTitle.text = dataSource[position].category_name
        }

        return rowView
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids follow position, so they change when dataSource is reassigned or reordered.
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    private class ItemHolder(row: View?) {
        /**
         * The id comes from the sa.com.calltechcanteen R class, while the layout above comes from
         * android.calltech.com.R.
         */
        val txtTitle: TextView = row?.findViewById(sa.com.calltechcanteen.R.id.txtTitle) as TextView
    }
}
