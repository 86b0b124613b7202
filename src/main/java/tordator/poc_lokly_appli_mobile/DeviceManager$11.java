package tordator.poc_lokly_appli_mobile;

import com.issc.util.LogUtil;

import java.util.TimerTask;

final class DeviceManager$11 extends TimerTask {
    final DeviceManager this$0;

    DeviceManager$11(DeviceManager manager) {
        this.this$0 = manager;
    }

    @Override
    public final void run() {
        DeviceManager manager = this.this$0;
        byte[] payload = new byte[0];

        try {
            manager.writeData(manager.crypto.encryptH(CommandCode.GET_BATTERY_LEVEL, payload));
        } catch (Exception e) {
            LogUtil.d("Bad TAG, padding ?");
        }
    }
}
