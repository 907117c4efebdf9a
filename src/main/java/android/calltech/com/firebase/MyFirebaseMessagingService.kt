/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for a logged-in user. Intercom
 * pushes go to the Intercom SDK. Other pushes have their "aps" JSON parsed into an Aps model,
 * which is shown as a system notification and then reported to the server. Each notification opens
 * SplashActivity with the message's extras. When the notification has a positive id, dismissing it
 * sends a broadcast to NotificationDismissedReceiver. New tokens always go to Intercom, but go to
 * the app server only when they differ from the token saved in preferences.
 */
package android.calltech.com.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.calltech.com.Broadcast.NotificationDismissedReceiver
import android.calltech.com.R
import android.calltech.com.activities.signin.SplashActivity
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.Aps
import android.calltech.com.model.NotificationListnerModel
import android.calltech.com.model.TokenModel
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import io.intercom.android.sdk.push.IntercomPushClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val intercomPushClient = IntercomPushClient()


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // When the logged-in flag is false, every incoming message is dropped without being shown
        // or reported.
        if (AppDelegate.getInstance().getBoolFromPref(Constants.KEY_IS_LOGGDED_IN)) {
            if (intercomPushClient.isIntercomPush(remoteMessage.data)) {
                intercomPushClient.handlePush(application, remoteMessage.data)
            } else {
                sendMyNotification(remoteMessage)

            }
        }
    }

    override fun onNewToken(token: String) {
        try {
            val pushToken = AppDelegate.getInstance().getStringFromPref(Constants.PUSH_TOKEN)
            // Intercom receives every refreshed token, before and regardless of the comparison
            // with the stored one.
            intercomPushClient.sendTokenToIntercom(application, token)
            if (pushToken != token) {
                // The token is stored once the server has taken it, so a repeat call with the same
                // token skips the server update, and one after a failed request sends it again.
                val dataBaseRepository = DataBaseRepository()
                val user = dataBaseRepository.getUser()
                val tokenModel = TokenModel(token, user.user_id, Constants.getUniqueId(this))
                ApiService.create().updateToken(tokenModel)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            AppDelegate.getInstance().addStringToPref(Constants.PUSH_TOKEN, token)
                        }, { e ->
                        })

            }
        } catch (e: Exception) {
            // This records failures thrown synchronously, such as from reading preferences,
            // loading the user or building the request, and skips the server update.
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    }

    private fun sendMyNotification(remoteMessage: RemoteMessage?) {
        if (remoteMessage != null) {
            try {
                val data = remoteMessage.data
                // A missing "aps" key throws NoSuchElementException, caught and recorded below.
                val messageString: String = data.getValue(key = "aps")
                val gson = Gson()
                // A null parse result skips both the display and the server report.
                val message: Aps? = gson.fromJson(messageString, Aps::class.java)
                message?.let {
                    showMessage(it)
                    // This runs after showMessage even if display failed, because showMessage
                    // catches and records its own exceptions, so receipt is reported either way.
                    notificationListner(it)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.message?.let { Log.i("PUSHEXC", it) }
            }

        }
    }

    fun showMessage(message: Aps) {

        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("notification_id", message.noti_id)
        intent.putExtra("notification_action_id", 2)
        intent.putExtra("launch_screen", message.launch_screen)
        intent.putExtra("notification_category", message.category)

        try {
            // nextInt(6) yields 0 to 5, so the id is 5 to 10. The same id is used as the notify
            // id, so a later message that draws the same number replaces the notification already
            // shown with it.
            val id = Random().nextInt(11 - 5) + 5
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // Keyed by the notification's id and updated, so each shown notification opens with
            // its own extras.
            val pendingIntent = PendingIntent.getActivity(applicationContext, id, intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


            // Notification channels exist only from API 26. Calling createNotificationChannel
            // again with the same id does not reset settings the user changed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(Constants.channelId, Constants.channelName, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            val notificationBuilder = NotificationCompat.Builder(this, Constants.channelId)
                    .setSmallIcon(R.drawable.calltech_logo)
                    .setContentTitle(message.alert.title)
                    .setSound(defaultSoundUri)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentText(message.alert.body)
                  .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert.body))
            // The nullable id must be positive for a delete intent to be attached. Notifications
            // with id null or 0 have no dismiss callback.
            if (message.noti_id != null && message.noti_id > 0) {
                notificationBuilder.setDeleteIntent(createOnDismissedIntent(this, message.noti_id))
            }
            try {
                if (message.urlImageString != null) {
                    // submit().get() blocks until the image loads. Any load failure is caught just
                    // below, so the notification is still posted, only without the large icon.
                    val bitmap = Glide.with(this)
                            .asBitmap().load(message.urlImageString)
                            .apply(RequestOptions.circleCropTransform())
                            .submit()

                    notificationBuilder.setLargeIcon(bitmap.get())

                    // This releases the Glide request once its bitmap has been passed to the
                    // builder.
                    Glide.with(this).clear(bitmap)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
            notificationManager.notify(id, notificationBuilder.build())
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Uses the notification id as the request code, so each distinct id gets its own broadcast
     * PendingIntent carrying that id and action -1.
     */
    private fun createOnDismissedIntent(context: Context, notificationId: Int): PendingIntent {
        val intent = Intent(context, NotificationDismissedReceiver::class.java)
        intent.putExtra("notification_id", notificationId)
        intent.putExtra("notification_action_id", -1)
        return PendingIntent.getBroadcast(context.applicationContext, notificationId, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Sends the notification id with the fixed values 1 and "Android" to the server. Errors from
     * the request and from building it are both ignored.
     */
    fun notificationListner(aps: Aps) {
        try {
            val model = NotificationListnerModel(aps.noti_id, 1,"Android")
            ApiService.create().notificationlistner(model)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, { })
        } catch (e: Exception) {
        }
    }
}
