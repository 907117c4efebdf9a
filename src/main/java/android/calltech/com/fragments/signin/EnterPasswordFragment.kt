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
 * Sign-in with the password of an existing user. The forgot-password link starts the OTP flow
 * again for the mobile already entered (LoginActivity.checkMobile(true)).
 */
class EnterPasswordFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enter_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtForgotPassword).setOnClickListener {
            (activity as? LoginActivity)?.checkMobile(true)
        }
    }

    /**
     * The password as typed (not trimmed: spaces may be part of it); empty when the view is gone.
     */
    fun getPassword(): String {
        return view?.findViewById<EditText>(R.id.edtPassword)?.text?.toString() ?: ""
    }
}
