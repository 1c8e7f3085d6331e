/*
 * Schedules one broadcast to ReminderReceiver a week after the call. Repeat calls replace the
 * pending alarm rather than adding another.
 */
package app.privimex.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object ReminderScheduler {

  private const val REQUEST_CODE = 9001

  fun schedule(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val intent = Intent(context, ReminderReceiver::class.java)
    // A fixed request code and the same intent resolve to the same PendingIntent, which lets
    // AlarmManager replace the earlier alarm.
    val pendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms added to wall-clock time.
    val triggerAt = System.currentTimeMillis() + 7L * 24L * 60L * 60L * 1000L

    // One-shot alarm, one week from now
    alarmManager.set(AlarmManager.RTC, triggerAt, pendingIntent)
  }
}
