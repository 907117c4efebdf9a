package android.calltech.com.fragments.signin

import android.calltech.com.LoginActivity
import android.calltech.com.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * First sign-in step: the mobile number. LoginActivity reads it with getMobile when Done is
 * pressed, and fills it with fillMobile when the phone-number hint picker returns one.
 */
class EnterMobileFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enter_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The e-mail link keeps the mobile typed so far in LoginActivity before the e-mail screen
        // replaces this one, so the later requests carry both.
        view.findViewById<TextView>(R.id.txtUseEmail).setOnClickListener {
            val loginActivity = activity as? LoginActivity ?: return@setOnClickListener
            val typed = getMobile()
            if (typed.isNotEmpty()) {
                loginActivity.mobile = typed
            }
            loginActivity.navigateToEmail()
        }
    }

    /**
     * The mobile as typed, trimmed; empty when nothing was typed or the view is gone.
     */
    fun getMobile(): String {
        return view?.findViewById<EditText>(R.id.edtMobile)?.text?.toString()?.trim() ?: ""
    }

    fun fillMobile(mobile: String) {
        val edtMobile = view?.findViewById<EditText>(R.id.edtMobile) ?: return
        edtMobile.setText(mobile)
        edtMobile.setSelection(edtMobile.text.length)
    }
}
