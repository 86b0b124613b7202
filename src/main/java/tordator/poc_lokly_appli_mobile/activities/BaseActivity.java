/*
 * Base screen for the app's activities: it shows and hides a blocking "please wait" dialog and
 * registers a broadcast receiver for the app's event broadcasts while the screen is in the
 * foreground. onCreate builds the intent filter from the event type names. onResume sets the
 * settings-icon badge, registers the `receiver` field (which this class never assigns) with that
 * filter, and asks the current container manager's connection to refresh its containers. The
 * wait-dialog methods post their work to the UI thread, so they can be called from any thread.
 */
package tordator.poc_lokly_appli_mobile.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;

import static tordator.poc_lokly_appli_mobile.service.ContainerManager.EventType.*;

public class BaseActivity extends AppCompatActivity {

    protected IntentFilter filter;
    protected BroadcastReceiver receiver;
    protected AlertDialog progressDialog;

    /**
     * Each call builds and shows a new non-cancelable dialog and stores it in progressDialog,
     * overwriting the previous reference, so hideWaitDialog can reach only the most recent one.
     */
    public void showWaitDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                builder.setTitle(getString(R.string.please_wait));
                builder.setCancelable(false);
                builder.setView(R.layout.waiting);
                progressDialog = builder.show();
            }
        });
    }

    public void hideWaitDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a hide that comes before any show; the isShowing check
                // skips a dialog that is already dismissed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every action is an EventType constant's name(), so a broadcast is delivered only if its
        // action string equals that exact name. The only exception is the literal
        // "MustDisplayBadge".
        filter = new IntentFilter();
        filter.addAction("MustDisplayBadge");
        filter.addAction(BATTERY.name());
        filter.addAction(CONTAINER_LIST.name());
        filter.addAction(CONNECTION_STATE.name());
        filter.addAction(ALARM.name());
        filter.addAction(CONTAINER_ADDED.name());
        filter.addAction(FILE_ADDED.name());
        filter.addAction(CONTAINER_DELETED.name());
        filter.addAction(SHUTDOWN.name());
        filter.addAction(EXTERNAL_NOT_PRESENT.name());
        filter.addAction(EXTERNAL_DETECTED.name());
        filter.addAction(ON_TICK.name());
        filter.addAction(CLOSE_CONTAINER.name());
        filter.addAction(END_CONTAINER.name());
        filter.addAction(START_CONTAINER.name());
        filter.addAction(COPY_FINISHED.name());
        filter.addAction(MOUNT_STATUS.name());
        filter.addAction(FOTA_START.name());
        filter.addAction(FOTA_PUSH.name());
        filter.addAction(FOTA_STATE.name());
        filter.addAction(FOTA_FINISH.name());
        filter.addAction(UPDATE_VERSIONS.name());
        filter.addAction(PROVIDE_DELETE_FILE_STATUS.name());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The badge check runs only on layouts that contain imageButton10. It picks the badged or
        // plain settings icon from TimeUtils.isBadgeDisplayed.
        if (findViewById(R.id.imageButton10) != null) {
            if (TimeUtils.isBadgeDisplayed(this)) {
                ((ImageButton) findViewById(R.id.imageButton10)).setImageDrawable(getDrawable(R.drawable.icn_top_settings_badge));
            } else {
                ((ImageButton) findViewById(R.id.imageButton10)).setImageDrawable(getDrawable(R.drawable.icn_top_settings));
            }
        }
        try {
            // From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported.
            // RECEIVER_NOT_EXPORTED stops other apps from delivering to it. Older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
            // Any exception from registering or refreshing is printed and swallowed, including a
            // NullPointerException when ContainerManager.instance is null. A failed registration
            // also skips the refresh.
            ContainerManager.instance.connection.refreshContainers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
