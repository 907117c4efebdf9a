package android.calltech.com.fragments.signin

import android.calltech.com.LoginActivity
import android.calltech.com.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment

/**
 * The e-mail step, reached from the mobile screen through LoginActivity.navigateToEmail.
 * getEmail gives what LoginActivity sends as `email` (user_email_id) in its later requests.
 */
class EnterEmailFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enter_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An e-mail given earlier in this sign-in is shown again for correction.
        val known = (activity as? LoginActivity)?.email
        if (!known.isNullOrEmpty()) {
            view.findViewById<EditText>(R.id.edtEmail).setText(known)
        }
    }

    /**
     * The e-mail as typed, trimmed; null when nothing was typed or the view is gone.
     */
    fun getEmail(): String? {
        val typed = view?.findViewById<EditText>(R.id.edtEmail)?.text?.toString()?.trim()
        return if (typed.isNullOrEmpty()) null else typed
    }
}
