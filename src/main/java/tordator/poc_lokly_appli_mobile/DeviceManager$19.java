package tordator.poc_lokly_appli_mobile;

final class DeviceManager$19 implements Runnable {

    final DeviceManager this$0;

    DeviceManager$19(DeviceManager manager) {
        this.this$0 = manager;

    }
    @Override
    public final void run() {
        this.this$0.writeTotalCount = 0;
        this.this$0.writeCount = 0;
        this.this$0.writeFailCount = 0;
    }
}
