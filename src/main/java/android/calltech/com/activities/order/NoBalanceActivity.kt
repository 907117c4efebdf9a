package android.calltech.com.activities.order

import android.annotation.SuppressLint
import android.calltech.com.R
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * # Screen to handle no balance cases.
 * <BR><BR>
 * Shows the student name with an image
 * and an action button to go back.
 */
class NoBalanceActivity : AppCompatActivity() {

    /**
     * Default activity creation call.
     * <BR>Start when the page finally opened.
     *
     * @param savedInstanceState Last saved instance state of app.
     */
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_balance)

        // The title and body are filled only when extras are present. Without extras both views
        // keep their layout text.
        intent.extras?.apply {
            val studentName = getString("student_name")
            val txtNoBalanceTitle = findViewById<TextView>(R.id.txtNoBalanceTitle)
            // Inside apply the receiver is a Bundle, which has no getString(Int), so this call and
            // the one for the body resolve to the activity's resource lookup.
            var titleText = getString(R.string.no_balance_title)
            // String templating turns a missing "student_name" extra into the text "null" rather
            // than failing.
            titleText = titleText.replace("{{StudentName}}", "$studentName")
            txtNoBalanceTitle.setText(titleText)
            val txtNoBalanceBody = findViewById<TextView>(R.id.txtNoBalanceBody)
            var bodyText = getString(R.string.no_balance_body)
            bodyText = bodyText.replace("{{StudentName}}", "$studentName")
            txtNoBalanceBody.setText(bodyText)
        }
        findViewById<Button>(R.id.btnBack).setOnClickListener { onBackPressed() }
        Glide.with(this)
            .load(R.drawable.img_boy_crying)
            .apply(RequestOptions.circleCropTransform())
            .into(findViewById<ImageView>(R.id.imgNoBalance))
    }
}
