package android.calltech.com.fragments.signin

import android.calltech.com.LoginActivity
import android.calltech.com.R
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Locale

/**
 * The OTP step, used for a new user, for an unknown device (RE_LOGIN) and for forgot password.
 * A countdown runs when the screen opens; when it ends, the resend link is shown, and it asks
 * LoginActivity for a new code (setResendOtp, which restarts the countdown through setTimmer).
 */
class EnterOtpFragment : Fragment() {

    private var countDownTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_enter_otp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtResendOtp).setOnClickListener {
            // Hidden at once so one tap asks for one code only.
            it.visibility = View.GONE
            (activity as? LoginActivity)?.setResendOtp()
        }
        setTimmer()
    }

    override fun onDestroyView() {
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroyView()
    }

    /**
     * The code as typed, trimmed; empty when nothing was typed or the view is gone.
     */
    fun getOtp(): String {
        return view?.findViewById<EditText>(R.id.edtOtp)?.text?.toString()?.trim() ?: ""
    }

    /**
     * Empties the field and returns the new (empty) code, which LoginActivity stores as its otp.
     */
    fun clearOtp(): String {
        view?.findViewById<EditText>(R.id.edtOtp)?.setText("")
        return ""
    }

    /**
     * Puts a code read from the SMS into the field.
     */
    fun fillOtp(otp: String) {
        val edtOtp = view?.findViewById<EditText>(R.id.edtOtp) ?: return
        edtOtp.setText(otp)
        edtOtp.setSelection(edtOtp.text.length)
    }

    /**
     * (Re)starts the countdown of RESEND_WAIT_MS: the remaining time is shown in txtTimer and the
     * resend link stays hidden until it ends.
     */
    fun setTimmer() {
        val root = view ?: return
        val txtTimer = root.findViewById<TextView>(R.id.txtTimer)
        val txtResendOtp = root.findViewById<TextView>(R.id.txtResendOtp)
        countDownTimer?.cancel()
        txtResendOtp.visibility = View.GONE
        txtTimer.visibility = View.VISIBLE
        txtTimer.text = timerText(RESEND_WAIT_MS)
        countDownTimer = object : CountDownTimer(RESEND_WAIT_MS, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                view?.findViewById<TextView>(R.id.txtTimer)?.text = timerText(millisUntilFinished)
            }

            override fun onFinish() {
                val current = view ?: return
                current.findViewById<TextView>(R.id.txtTimer).visibility = View.GONE
                current.findViewById<TextView>(R.id.txtResendOtp).visibility = View.VISIBLE
            }
        }.start()
    }

    private fun timerText(millis: Long): String {
        // Rounded up, so the first tick shows 01:00 and the last one 00:01.
        val seconds = (millis + 999) / 1000
        val time = String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60)
        return getString(R.string.signin_resend_otp_in, time)
    }

    companion object {
        const val RESEND_WAIT_MS = 60_000L
    }
}
