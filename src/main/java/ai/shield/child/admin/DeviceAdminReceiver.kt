/*
 * Reports the loss of the device-admin grant as tamper events, both when removal is requested and
 * when it is done. Both go through FeedUploader.reportTamper, which queues an event only on a
 * paired device and sends the queue in the background.
 */
package ai.shield.child.admin

import ai.shield.child.data.FeedUploader
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Device admin: lets a parent's push lock the screen, and tells the parent when it is taken away. */
class DeviceAdminReceiver : android.app.admin.DeviceAdminReceiver() {

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence? {
        FeedUploader.reportTamper(context, "ADMIN_DISABLE_REQUESTED")
        return super.onDisableRequested(context, intent)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        FeedUploader.reportTamper(context, "DEVICE_ADMIN_REVOKED")
    }

    companion object {
        /**
         * Names this receiver as a component, which is the form device-policy calls take.
         */
        fun componentName(ctx: Context): ComponentName = ComponentName(ctx, DeviceAdminReceiver::class.java)
    }
}
