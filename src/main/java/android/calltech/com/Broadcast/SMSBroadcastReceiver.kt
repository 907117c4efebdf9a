/*
 * Relays SMS Retriever broadcasts to a single listener. onReceive acts only on
 * SMS_RETRIEVED_ACTION and reads the Status from the extras. On SUCCESS it passes the raw message
 * text to onOtpReceived, and on TIMEOUT it calls onOtpTimeout. Any other status code is ignored.
 * setOnOtpListeners must be called before the broadcast arrives, or the result is silently
 * dropped.
 */
package android.calltech.com.Broadcast

import android.calltech.com.OtpReceivedInterface
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SMSBroadcastReceiver : BroadcastReceiver() {
    /**
     * Null until setOnOtpListeners is called; it holds only one listener, so a later call replaces
     * the earlier one.
     */
    var otpReceiveInterface: OtpReceivedInterface? = null

    fun setOnOtpListeners(otpReceiveInterface: OtpReceivedInterface?) {
        this.otpReceiveInterface = otpReceiveInterface
    }

    override fun onReceive(context: Context?, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras: Bundle = intent.getExtras()!!
            // The cast assumes the SMS Retriever always supplies EXTRA_STATUS for this action.
            val status = extras.get(SmsRetriever.EXTRA_STATUS) as Status
            when (status.getStatusCode()) {
                CommonStatusCodes.SUCCESS -> {
                    // The whole SMS body is passed on unparsed, so pulling the code out of the
                    // text is left to the listener.
                    val message: String? = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String?
                    if (otpReceiveInterface != null) {
                        otpReceiveInterface!!.onOtpReceived(message)
                    }
                }
                CommonStatusCodes.TIMEOUT -> if (otpReceiveInterface != null) {
                    if (otpReceiveInterface != null)
                    otpReceiveInterface!!.onOtpTimeout()

                }
            }
        }
    }
}
