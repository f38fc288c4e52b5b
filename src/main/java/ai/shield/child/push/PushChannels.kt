package ai.shield.child.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * Notification channels on the child device for FCM messages.
 *  - shield_parent_alerts: alerts about the child.
 *  - shield_child_alerts:  messages from the parent.
 */
object PushChannels {
  const val PARENT = "shield_parent_alerts"
  const val CHILD = "shield_child_alerts"

  /**
   * Safe to call repeatedly. An existing channel is left untouched, so edits to names or
   * importance here won't reach devices that already have it.
   */
  fun ensure(ctx: Context) {
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
    if (nm.getNotificationChannel(PARENT) == null) {
      nm.createNotificationChannel(
        NotificationChannel(PARENT, "Alerts about your child", NotificationManager.IMPORTANCE_HIGH),
      )
    }
    if (nm.getNotificationChannel(CHILD) == null) {
      nm.createNotificationChannel(
        NotificationChannel(CHILD, "Messages from your grown-up", NotificationManager.IMPORTANCE_DEFAULT),
      )
    }
  }
}
