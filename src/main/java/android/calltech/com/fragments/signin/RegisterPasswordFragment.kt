package android.calltech.com.fragments.signin

import android.calltech.com.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment

/**
 * Sets a new password (first sign-in and forgot password): the password typed twice.
 * LoginActivity checks what getPassword returns: empty, shorter than 8, or "password_mismatch".
 */
class RegisterPasswordFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_password, container, false)
    }

    /**
     * The password when both fields hold the same text, otherwise the literal "password_mismatch".
     */
    fun getPassword(): String {
        val root = view ?: return ""
        val password = root.findViewById<EditText>(R.id.edtNewPassword).text.toString()
        val confirm = root.findViewById<EditText>(R.id.edtConfirmPassword).text.toString()
        return if (password == confirm) password else PASSWORD_MISMATCH
    }

    companion object {
        const val PASSWORD_MISMATCH = "password_mismatch"
    }
}
