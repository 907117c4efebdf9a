/*
 * Callback contract through which SMSBroadcastReceiver delivers a retrieved SMS message or a
 * timeout.
 */
package android.calltech.com

interface OtpReceivedInterface {

    fun onOtpReceived(otp: String?)
    fun onOtpTimeout()
}
