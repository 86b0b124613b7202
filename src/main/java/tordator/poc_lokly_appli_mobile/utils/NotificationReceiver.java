/*
 * Handles the notification button broadcasts by action string and forwards them to the
 * LoklyDeviceManager singleton. A "continue" action only stops the alarm. A "finish" action saves
 * the first-start flag, cancels the countdown, shuts the device down and then removes the
 * notification with id 11. Any other action, or a null manager instance, does nothing.
 */
package tordator.poc_lokly_appli_mobile.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;

/**
 * Broadcast receiver for notification buttons
 */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Received when a notification button is pressed
     * @param context Context
     * @param intent Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing against the literal keeps a null action from throwing; getInstance() is
        // checked before each branch because the manager may not exist yet.
        if("continue".equals(action) && LoklyDeviceManager.getInstance() != null) {
            LoklyDeviceManager.getInstance().stopAlarm();
        }
        else if("finish".equals(action) && LoklyDeviceManager.getInstance() != null) {
            // The countdown is cancelled before shutdown, and the notification is removed only
            // after both are done.
            LoklyDeviceManager.getInstance().saveFirstStart(true);
            LoklyDeviceManager.getInstance().cancelCountdown();
            LoklyDeviceManager.getInstance().shutdownLokly();
            NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(11);
        }
    }
}
