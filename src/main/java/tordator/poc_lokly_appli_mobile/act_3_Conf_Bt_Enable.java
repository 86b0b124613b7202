/*
 * Screen that asks the user to turn Bluetooth on. onCreate shows the layout with the normal scan
 * overlay. The button requests enabling only when Bluetooth is off. The result for request code 1
 * is logged as enabled or disabled, and any other request code is logged as an error.
 */
package tordator.poc_lokly_appli_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.issc.util.LogUtil;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;

public class act_3_Conf_Bt_Enable extends Activity {
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            // Request code 1 is the Bluetooth enable request. RESULT_OK, which comes with no data,
            // counts as enabled.
            case 1: // Bluetooth enable request
                if (resultCode == Activity.RESULT_OK) {
                    LogUtil.d("Bluetooth enabled");
                } else {
                    LogUtil.d("Bluetooth disable");
                }
                break;
            default:
                // Any request code other than 1 reaches this branch.
                Log.e("onActivityResult", "wrong request code");
                break;
        }
    }

    public void onClickEnableBT(View view) {
        // Nothing is requested when Bluetooth is already on.
        if (!com.issc.util.BluetoothUtil.isBluetoothEnabled())
            com.issc.util.BluetoothUtil.enableBluetooth(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_3_conf_bt_enable);
        LogUtil.d("Loaded following layout : ly_3_conf_bt_enable");
        RelativeLayout videoviewlayout = (RelativeLayout) this.findViewById(R.id.videoViewLayout);

        BluetoothViewUtils.showOverlay(this, BluetoothViewUtils.ScanPreset.NORMAL, videoviewlayout);

    }

}
