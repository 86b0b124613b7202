/*
 * Shows an error screen with a countdown while waiting on the container, and reacts to container
 * broadcasts posted to the UI thread. An event of type 1 arrives while the manager reports
 * connected: any countdown is cancelled, alerts stop and the activity returns RESULT_OK. Type 4
 * swaps the battery icon, type 8 closes the screen, and type 11 updates the timer text. An empty
 * type-11 value releases the manager and closes the screen. The receiver is built once in
 * onCreate, registered in onResume and unregistered in onPause, with the application's active flag
 * toggled alongside. The exit buttons release the manager and return RESULT_CANCELED.
 */
package tordator.poc_lokly_appli_mobile.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.service.ContainerManager.EventType;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

public class ErrorActivity extends BaseActivity {

    /**
     * Seeded in onCreate from the stored disconnection time, then overwritten by each type-11
     * event.
     */
    private TextView timerView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_error);
        timerView = (TextView) findViewById(R.id.timer_textview);

        // Stored in the inherited receiver field so that onResume and onPause register and
        // unregister this same instance. The work is posted to the UI thread because it touches
        // views.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent received) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A broadcast without a TYPE extra reads as 0, which falls into the empty
                        // case and is ignored.
                        switch (received.getIntExtra("TYPE", 0)) {
                            case 0:
                                break;
                            case 1:
                                // This return leaves only the runnable, so the screen stays open
                                // while the manager reports not connected.
                                if (!ContainerManager.instance.connected)
                                    return;
                                // Countdown failures are swallowed so the alerts still stop and
                                // the result is still delivered.
                                try {
                                    ContainerManager.instance.connection.cancelCountdown();
                                } catch (Exception e) {
                                }
                                LoklyApplication.stopAlerts();
                                Intent intent = new Intent();
                                ErrorActivity.this.setResult(Activity.RESULT_OK, intent);
                                ErrorActivity.this.finish();
                                break;
                            case 4: //BatteryEvent
                                ImageButton iv_button_status = (ImageButton) ErrorActivity.this.findViewById(R.id.battery_status_imageview);
                                // A missing extra reads as 0 and gives the first icon. For
                                // example, 60 passes the 50 check and stops at 75, giving the
                                // third icon, while 101 gives the unknown icon. Negative values
                                // pass the first check and also give the first icon.
                                int battery = received.getIntExtra(EventType.BATTERY.name(), 0);
                                if (iv_button_status != null) {
                                    if (battery <= 25)
                                        iv_button_status.setImageResource(R.drawable.icn_battery_1);
                                    else if (battery <= 50)
                                        iv_button_status.setImageResource(R.drawable.icn_battery_2);
                                    else if (battery <= 75)
                                        iv_button_status.setImageResource(R.drawable.icn_battery_3);
                                    else if (battery <= 100)
                                        iv_button_status.setImageResource(R.drawable.icn_battery_4);
                                    else
                                        iv_button_status.setImageResource(R.drawable.icn_battery_unknown);
                                }
                                break;
                            case 8:
                                try {
                                    ErrorActivity.this.finish();
                                } catch (Exception e) {
                                }
                                break;
                            case 11: //CooldownEvent
                                // An empty string marks the end of the countdown. Any other value
                                // is shown as it is.
                                String time = (String) received.getSerializableExtra(EventType.ON_TICK.name());
                                if (time.isEmpty()) {
                                    timerView.setText("00:00:00");
                                    // The manager is released only when it exists. The screen then
                                    // closes without setting a result.
                                    if (ContainerManager.instance != null)
                                        ContainerManager.instance.release();
                                    ErrorActivity.this.finish();
                                } else
                                    timerView.setText(time);
                                break;
                        }
                    }
                });
            }
        };

        if (timerView != null) {
            // Index 0 is hours, 1 is minutes and 2 is seconds, filled into the timer_format
            // resource.
            long[] times = TimeUtils.getDisconnectionTimeParts(this);
            long hour = times[0];
            long min = times[1];
            long sec = times[2];

            String timerStr = String.format(getString(R.string.timer_format), hour, min, sec);
            timerView.setText(timerStr);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must mirror registerReceiver in onResume. Without it, broadcasts would keep
        // reaching a paused screen, and the next resume would register the receiver a second time.
        unregisterReceiver(receiver);
        LoklyApplication.deactivate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, filter);
        LoklyApplication.activate();
        RelativeLayout l = (RelativeLayout) findViewById(R.id.videoViewLayout);
        BluetoothViewUtils.showOverlay(ErrorActivity.this, BluetoothViewUtils.ScanPreset.ERROR, l);
        // When a connection already exists on resume, MainActivity is started on top of this
        // screen. This activity is not finished here.
        if (ContainerManager.instance != null) {
            if (ContainerManager.instance.connected) {
                startActivity(new Intent(ErrorActivity.this, MainActivity.class));
            }
        }
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clears the notification with id 11 once the screen is visible again.
            notificationManager.cancel(11);
        }
    }

    /**
     * Explicit exit: the manager is released first, so the caller gets RESULT_CANCELED with the
     * connection already torn down.
     */
    public void clickInsideFinish(View view) {
        if (ContainerManager.instance != null)
            ContainerManager.instance.release();
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Only silences sound and vibration. The screen and countdown keep running.
     */
    public void clickInsideContinue(View view) {
        LoklyApplication.stopAlerts();
    }

    /**
     * Same exit as clickInsideFinish, but any exception from release is swallowed, including the
     * one thrown when there is no manager instance.
     */
    public void btn_icn_power(View view) {
        try {
            ContainerManager.instance.release();
        } catch (Exception e) {
        }
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
