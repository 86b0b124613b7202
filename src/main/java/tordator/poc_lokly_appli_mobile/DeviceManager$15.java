package tordator.poc_lokly_appli_mobile;

final class DeviceManager$15 implements Runnable {

    final DeviceManager this$0;

    DeviceManager$15(DeviceManager manager) {
        this.this$0 = manager;

    }
    @Override
    public final void run() {
    }
}
