/*
 * Lists canteens in a RecyclerView, showing each name and a tick on the canteen whose canteen_id
 * matches the stored user's. A tap on the row's relStudents area forwards that canteen to the
 * SchoolInterface callback. The adapter holds a reference to the given ArrayList and binds by
 * position.
 */
package android.calltech.com.adapter

import android.calltech.com.R
import android.calltech.com.model.DataCanteen
import android.calltech.com.viewModel.DataBaseRepository
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ManageCanteenAdapter(
    private val canteenList: ArrayList<DataCanteen>,
    private val schoolInterface: SchoolInterface?
) :
    RecyclerView.Adapter<ManageCanteenAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(canteenList[position], schoolInterface, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_manage_canteen, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        // Both branches yield the list size, so an empty list gives 0 and the count is simply
        // canteenList.size.
        return if (canteenList.size == 0) {
            0
        } else {
            canteenList.size
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(canteen: DataCanteen, schoolInterface: SchoolInterface?, position: Int) {
            itemView.findViewById<TextView>(R.id.tvCanteenName).text =
                canteen.canteen_name
            // The listener is reattached on each bind so a reused holder reports the canteen it
            // now shows; with a null interface, taps do nothing.
            itemView.findViewById<RelativeLayout>(R.id.relStudents).setOnClickListener {
                schoolInterface?.updateSchool(canteen)
            }
            // A new DataBaseRepository is built and the user read on every bind; both branches set
            // the visibility, so a reused row never keeps another canteen's tick.
            if (DataBaseRepository().getUser().canteen_id == canteen.canteen_id) {
                itemView.findViewById<ImageView>(R.id.imgTick).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ImageView>(R.id.imgTick).visibility = View.GONE
            }

        }
    }

    /**
     * Callback that receives the canteen whose row was tapped.
     */
    interface SchoolInterface {
        fun updateSchool(school: DataCanteen)
    }


}
