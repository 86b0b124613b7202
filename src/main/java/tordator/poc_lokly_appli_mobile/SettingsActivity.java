/*
 * Settings screen tied to the LoklyDeviceManager singleton, which it registers as the current
 * context on creation. The start-application button asks for confirmation and switches to
 * application mode when the device or host is in bootloader mode, and otherwise disconnects.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import tordator.lokly_appli_mobile.R;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity {

    private LoklyDeviceManager session;


    public void btn_FW_update(View view) { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        session = LoklyDeviceManager.getInstance();
        // The context is assigned before onContextChanged so the manager acts on this activity.
        session.context = this;

        LoklyDeviceManager.onContextChanged();
    }


    public void btn_start_application(View view) {
        if(session.deviceInBootloaderMode || LoklyDeviceManager.isHostInBootloaderMode()) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(SettingsActivity.this);
            mBuilder.setTitle(R.string.do_you_want_start_application);
            mBuilder.setMessage(R.string.are_you_sure);
            mBuilder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting the mode is followed by closing the settings screen.
                    session.setMode(CommandCode.APPLICATION_MODE);
                    dialog.dismiss();
                    SettingsActivity.this.finish();
                }
            }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = mBuilder.create();
            alert.show();
        }
        else {
            // Outside bootloader mode the button disconnects at once, without a dialog.
            session.onDisconnect();
        }
    }
}
