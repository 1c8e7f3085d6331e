/*
 * Posts a fixed reminder notification when the reminder alarm fires, through a shared helper. The
 * helper ensures a reminders channel exists and builds a notification that opens MainActivity when
 * tapped. The caller supplies the notification id, so reposting with the same id replaces the
 * earlier notification.
 */
package app.privimex.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.privimex.MainActivity
import app.privimex.R

/** Receives [ReminderScheduler]'s alarm and posts the reminder notification. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        postAppNotification(
            context,
            REMINDER_NOTIFICATION_ID,
            "Your AI tools are waiting",
            "Open PriviMex to start the gateway and chat with your assistant.",
        )
    }

    companion object {
        /**
         * Each reminder uses this id, so a new reminder replaces one still showing instead of
         * stacking.
         */
        internal const val REMINDER_NOTIFICATION_ID = 9001
    }
}

private const val REMINDER_CHANNEL_ID = "reminders"

/** Posts a notification on the reminders channel that opens the app when tapped. */
internal fun postAppNotification(context: Context, id: Int, title: String, text: String) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Called on every post so the channel exists before notify.
    nm.createNotificationChannel(
        NotificationChannel(REMINDER_CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT),
    )
    // The notification id doubles as the request code, giving each id its own PendingIntent.
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
    val open = PendingIntent.getActivity(
        context, id, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE,
    )
    val notification = NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(open)
        .setAutoCancel(true)
        .build()
    nm.notify(id, notification)
}
