/*
 * Sends a notification event to the server. onReceive reads two Int extras from the broadcast
 * Intent and hands them to notificationListner. That method wraps them, together with the literal
 * platform tag "Android", in a NotificationListnerModel and posts it through ApiService on an IO
 * thread. Nothing is stored between broadcasts, so each broadcast triggers exactly one request.
 */
package android.calltech.com.Broadcast

import android.calltech.com.model.NotificationListnerModel
import android.calltech.com.network.ApiService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotificationDismissedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        val extras = intent.extras
        // An Intent with no extras skips the block entirely, so no request is sent.
        extras?.apply {
            // Bundle.getInt returns 0 for a missing key, so an absent id is sent as 0 rather than
            // failing.
            val notificationId = extras.getInt("notification_id")
            val notificationActionId = extras.getInt("notification_action_id")

            notificationListner(notificationId, notificationActionId)
        }
    }

    /**
     * notiId is nullable but is only ever passed a non-null Int from onReceive; the request is
     * fire-and-forget.
     */
    fun notificationListner(notiId: Int?, notificationActionId: Int) {
        val notificationListnerModel = NotificationListnerModel(notiId, notificationActionId, "Android")
        // Response and errors are ignored
        ApiService.create().notificationlistner(notificationListnerModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

            }, {

            })
    }

}
