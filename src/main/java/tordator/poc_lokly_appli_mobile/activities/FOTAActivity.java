package tordator.poc_lokly_appli_mobile.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.service.ContainerManager;
import tordator.poc_lokly_appli_mobile.service.ContainerManager.EventType;

public class FOTAActivity extends BaseActivity {

    /**
     * The total size recorded by the start event, used as the denominator for progress. It stays 0
     * until a start event arrives.
     */
    private long totalSize = 0;

    private ProgressBar progressBar;
    private TextView stateText;
    private RelativeLayout fotaLayout;

    /**
     * Index 0 and 1 are application versions (D, H), 2 and 3 are bootloader versions, and 4 and 5
     * are modes, as the label filling shows.
     */
    private String[] versions;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_fota);
        fotaLayout = (RelativeLayout) findViewById(R.id.fota_layout);
        stateText = (TextView) findViewById(R.id.fota_state);
        progressBar = (ProgressBar) findViewById(R.id.fota_progressbar);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent received) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (received.getIntExtra("TYPE", 0)) {
                            case 0:
                                break;
                            case 17: //FOTAStartEvent
                                fotaLayout.setVisibility(View.VISIBLE);
                                // A start event without the extra sets the total size to 0.
                                totalSize = received.getLongExtra(EventType.FOTA_START.name(), 0);
                                break;
                            case 18: //FOTAPushEvent
                                checkUpdate(null);
                                break;
                            case 19: //FOTAStateEvent
                                // A missing extra reads as 1. A value of -1 aborts the update: the
                                // GATT link is dropped, the screen closes and an error toast is
                                // shown.
                                int state = received.getIntExtra(EventType.FOTA_STATE.name(), 1);
                                if (state == -1) {
                                    try {
                                        ContainerManager.instance.disconnectGatt();
                                    } catch (Exception e) {
                                    }
                                    FOTAActivity.this.finish();
                                    Toast.makeText(FOTAActivity.this, getString(R.string.something_goes_wrong_with_update_please_try_again), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Float division keeps the fraction before scaling. For example,
                                // state 5120 with totalSize 20480 gives 0.25 × 100 = 25, shown as
                                // "25%".
                                int p = (int) (state / (float) totalSize * 100);
                                progressBar.setProgress(p);
                                stateText.setText(p + "%");
                                break;
                            case 20: //FOTAEndEvent
                                // Points the connection's context back at this activity before
                                // closing the screen.
                                ContainerManager.instance.connection.context = FOTAActivity.this;
                                findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                                FOTAActivity.this.finish();
                                break;
                            case 21: //FOTAVersionEvent
                                // This code already runs on the UI thread, so runOnUiThread
                                // executes the block immediately. Only the four version labels are
                                // updated here, and the mode labels keep their onResume values.
                                FOTAActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        versions = ContainerManager.instance.getModeStrings();
                                        TextView version_b_d = (TextView) findViewById(R.id.versionBootloaderD);
                                        version_b_d.setText(versions[2]);
                                        TextView version_b_h = (TextView) findViewById(R.id.versionBootloaderH);
                                        version_b_h.setText(versions[3]);
                                        TextView version_a_d = (TextView) findViewById(R.id.versionApplicationD);
                                        version_a_d.setText(versions[0]);
                                        TextView version_a_h = (TextView) findViewById(R.id.versionApplicationH);
                                        version_a_h.setText(versions[1]);
                                    }
                                });
                                break;
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unlike ErrorActivity, this screen does not touch LoklyApplication's active flag.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        if (ContainerManager.instance == null)
            finish();
        super.onResume();
        try {
            versions = ContainerManager.instance.getModeStrings();
        } catch (Exception e) {
            versions = new String[6];
            for (int i = 0; i < 6; i++)
                versions[i] = "0.0.0.0";
        }
        // The versions are fetched again and all six labels are filled. Because onResume runs on
        // the UI thread, this happens before the code below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    versions = ContainerManager.instance.getModeStrings();
                } catch (Exception e) {
                    versions = new String[6];
                    for (int i = 0; i < 6; i++)
                        versions[i] = "0.0.0.0";
                }
                TextView text = (TextView) findViewById(R.id.versionBootloaderD);
                text.setText(versions[2]);
                text = (TextView) findViewById(R.id.versionBootloaderH);
                text.setText(versions[3]);
                text = (TextView) findViewById(R.id.versionApplicationD);
                text.setText(versions[0]);
                text = (TextView) findViewById(R.id.versionApplicationH);
                text.setText(versions[1]);
                text = (TextView) findViewById(R.id.modeD);
                text.setText(versions[4]);
                text = (TextView) findViewById(R.id.modeH);
                text.setText(versions[5]);
            }
        });
        if (ContainerManager.instance == null) {
            finish();
            return;
        }
        ContainerManager.instance.connection.context = this;
        // The FOTA_PUSH extra in the launching intent starts an online check as soon as the screen
        // resumes.
        if (getIntent().hasExtra(EventType.FOTA_PUSH.name())) {
            checkUpdate(null);
        }
    }

    public void back(View view) {
        finish();
    }

    /**
     * Called from a button with its View and from code with null. It does nothing unless a manager
     * exists and reports connected.
     */
    public void checkUpdate(View view) {
        if (ContainerManager.instance != null) {
            if (ContainerManager.instance.connected) {
                ContainerManager.instance.connection.checkVersionOnline(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is honoured only when the progress layout is GONE. The start event makes it
        // VISIBLE, and this class never sets it back to GONE, so back stays blocked from then on.
        if (fotaLayout.getVisibility() == View.GONE)
            super.onBackPressed();
    }
}
