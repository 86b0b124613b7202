package tordator.poc_lokly_appli_mobile;

import android.widget.Toast;

import tordator.lokly_appli_mobile.R;

final class DeviceManager$7 implements Runnable {

    final DeviceManager this$0;

    DeviceManager$7(DeviceManager manager) {
        this.this$0 = manager;

    }
    @Override
    public final void run() {
        Toast.makeText(this.this$0.context, this.this$0.context.getString(R.string.update_cant_be_downloader), Toast.LENGTH_SHORT).show();
    }
}
