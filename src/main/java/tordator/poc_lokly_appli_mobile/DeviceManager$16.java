package tordator.poc_lokly_appli_mobile;

final class DeviceManager$16 implements Runnable {

    final DeviceManager this$0;

    DeviceManager$16(DeviceManager manager) {
        this.this$0 = manager;

    }
    @Override
    public final void run() {
    }
}
