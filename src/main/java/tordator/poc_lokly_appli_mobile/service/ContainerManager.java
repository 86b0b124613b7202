/*
 * A process-wide singleton that owns the LoklyDeviceManager for one Bluetooth device and serves as
 * its callback listener. Most callbacks become a broadcast whose action is the EventType name,
 * with the numeric code in "TYPE" and any payload under the same name. It keeps shared state that
 * screens read directly: the connected flag, the latest container list and external-storage
 * presence. Command methods delegate to the device manager. Listing a container that is not yet
 * mounted is deferred: onPathSelected stores it, and onMountStatus requests its contents. On an
 * unplanned disconnect, the device manager may be replaced by a new one bound to the same device.
 */
package tordator.poc_lokly_appli_mobile.service;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.ChannelControl;
import tordator.poc_lokly_appli_mobile.CommandCode;
import tordator.poc_lokly_appli_mobile.KeyContainer;
import tordator.poc_lokly_appli_mobile.KeyEntry;
import tordator.poc_lokly_appli_mobile.LoklyDeviceManager;
import tordator.poc_lokly_appli_mobile.activities.LoklyApplication;
import tordator.poc_lokly_appli_mobile.utils.TimeUtils;
import tordator.poc_lokly_appli_mobile.widgets.ContainerView;
import tordator.poc_lokly_appli_mobile.widgets.FolderLayout;

public final class ContainerManager implements ChannelControl {
    /**
     * Set by onConnected and onFotaPush, and cleared by onDisconnected unless disconnecting is
     * true.
     */
    public boolean connected = false;

    public LoklyDeviceManager connection;
    public Context context;
    /**
     * The folder whose listing waits for a mount result; onMountStatus consumes it.
     */
    private FolderLayout pendingItem;
    /**
     * False while a storage listing requested here is outstanding; onContainerEnded sets it back
     * to true.
     */
    private boolean idle = true;
    /**
     * Replaced wholesale by onContainerList. It stays null until the first list arrives, so
     * refreshContainersFor and onMountStatus throw if called before that.
     */
    public List<KeyContainer> containers;
    public boolean fotaPending = false;
    public boolean externalPresent = false;
    /**
     * While true, onDisconnected does nothing at all.
     */
    public boolean disconnecting = false;

    /**
     * Read directly by activities (for example ContainerManager.instance.connected). It is null
     * before getInstance and after onShutdown.
     */
    public static ContainerManager instance;
    private ContainerManager(Context context, BluetoothDevice bluetoothDevice) {

        // The device manager receives the application context, and this manager registers as its
        // listener so device events come back here.
        this.context = context;
        connection = new LoklyDeviceManager(context.getApplicationContext());
        connection.setBluetoothDevice(bluetoothDevice);
        connection.listener = this;
    }

    /**
     * Lazily creates the shared manager. A later call with a different device still returns the
     * manager bound to the first device. Only onShutdown clears the instance.
     */
    public static ContainerManager getInstance(Context context, BluetoothDevice bluetoothDevice) {

        if (instance == null) {
            instance = new ContainerManager(context, bluetoothDevice);
        }
        return instance;
    }

    @Override
    public void onContainerAdded(boolean success) {

        // The badge flag is set whether or not the add succeeded; the outcome travels as a boolean
        // extra.
        TimeUtils.setBadgeDisplayed(context, true);
        Intent intent = new Intent(EventType.CONTAINER_ADDED.name());
        intent.putExtra("TYPE", EventType.CONTAINER_ADDED.code);
        intent.putExtra(EventType.CONTAINER_ADDED.name(), success);
        this.context.sendBroadcast(intent);
    }

    @Override
    public boolean addContainer(String name, int sizeMB) {

        return this.connection.addContainer(name, sizeMB);
    }

    @Override
    public void onFileAdded(KeyEntry e) {
        // A null entry produces no broadcast.
        if (e != null) {
            Intent intent = new Intent(EventType.FILE_ADDED.name());
            intent.putExtra("TYPE", EventType.FILE_ADDED.code);
            intent.putExtra(EventType.FILE_ADDED.name(), e);
            this.context.sendBroadcast(intent);
        }
    }

    @Override
    public void onContainerClosed(int id) {

        // Receivers are told about the close before the device manager is asked to close the
        // container.
        Intent intent = new Intent(EventType.CLOSE_CONTAINER.name());
        intent.putExtra("TYPE", EventType.CLOSE_CONTAINER.code);
        intent.putExtra(EventType.CLOSE_CONTAINER.name(), id);
        this.context.sendBroadcast(intent);
        this.connection.closeContainer(id);
    }

    @Override
    public void onShutdown() {

        // Clearing instance makes the next getInstance build a new manager. This object's context
        // is still used for the final broadcast.
        connection.finalizeConnection();
        instance = null;
        Intent intent = new Intent(EventType.SHUTDOWN.name());
        intent.putExtra("TYPE", EventType.SHUTDOWN.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onContainerEnded() {

        idle = true;
        Intent intent = new Intent(EventType.END_CONTAINER.name());
        intent.putExtra("TYPE", EventType.END_CONTAINER.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onFotaStart(long fota_length) {

        Intent intent = new Intent(EventType.FOTA_START.name());
        intent.putExtra("TYPE", EventType.FOTA_START.code);
        intent.putExtra(EventType.FOTA_START.name(), fota_length);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onFotaState(int state) {
        // A state of -1 clears updateConfirmed before the state is broadcast.
        if (state == -1) {
            this.connection.updateConfirmed = false;
        }
        Intent intent = new Intent(EventType.FOTA_STATE.name());
        intent.putExtra("TYPE", EventType.FOTA_STATE.code);
        intent.putExtra(EventType.FOTA_STATE.name(), state);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onFotaFinished() {
        // The device manager is returned to application mode before receivers hear that the
        // firmware update finished.
        this.connection.updateConfirmed = false;
        this.connection.setMode(CommandCode.APPLICATION_MODE);
        Intent intent = new Intent(EventType.FOTA_FINISH.name());
        intent.putExtra("TYPE", EventType.FOTA_FINISH.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onFotaPush() {

        // A firmware push counts as connected, just as onConnected does.
        this.connected = true;
        Intent intent = new Intent(EventType.FOTA_PUSH.name());
        intent.putExtra("TYPE", EventType.FOTA_PUSH.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onUpdateVersions() {

        Intent intent = new Intent(EventType.UPDATE_VERSIONS.name());
        intent.putExtra("TYPE", EventType.UPDATE_VERSIONS.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onDeleteFileStatus() {

        Intent intent = new Intent(EventType.PROVIDE_DELETE_FILE_STATUS.name());
        intent.putExtra("TYPE", EventType.PROVIDE_DELETE_FILE_STATUS.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onCopyFinished(String copyFile) {

        Intent intent = new Intent(EventType.COPY_FINISHED.name());
        intent.putExtra("TYPE", EventType.COPY_FINISHED.code);
        intent.putExtra(EventType.COPY_FINISHED.name(), copyFile);
        this.context.sendBroadcast(intent);
    }

    /**
     * Matching is a substring test, so a label contained anywhere in the path marks its container
     * as selected. Containers that do not match are left unchanged, never deselected.
     */
    public void refreshContainersFor(String path) {

        for (KeyContainer container : containers) {

            if (path.contains(container.getLabel()))
                container.updateSelected(true);
        }
    }

    @Override
    public void onMountStatus(int containerId, int result) {
        // Mount succeeds only when result equals STATUS_CONTAINER_MOUNTED.getLow(). Any other
        // value marks the container as not loaded.
        boolean success = result == CommandCode.STATUS_CONTAINER_MOUNTED.getLow();
        // The pending folder is listed whatever the mount result was, and it is cleared so it is
        // listed only once. It is cast to ContainerView because onPathSelected stores only
        // ContainerView instances.
        if(pendingItem != null){
            ((ContainerView) pendingItem).getContainer().updateSelected(false);
            connection.selectedKey = pendingItem.getPath();
            connection.requestStorageContent(pendingItem.getPath());
            idle = false;
            pendingItem = null;
        }
        // Only the container with the matching id has its loaded flag updated. An id missing from
        // the list changes nothing.
        for (KeyContainer container: containers) {
            if (container.id == containerId) {
                container.loaded = success;
                if(result == CommandCode.STATUS_CONTAINER_ERROR.getLow()){
                }
            }
        }

        // The device manager is asked to refresh the container list, then receivers get the
        // mounted container's id.
        connection.refreshContainers();
        Intent intent = new Intent(EventType.MOUNT_STATUS.name());
        intent.putExtra("TYPE", EventType.MOUNT_STATUS.code);
        intent.putExtra(EventType.MOUNT_STATUS.name(), containerId);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onTick(String toSend) {

        Intent intent = new Intent(EventType.ON_TICK.name());
        intent.putExtra("TYPE", EventType.ON_TICK.code);
        intent.putExtra(EventType.ON_TICK.name(), toSend);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onConnected() {

        connected = true;
        Intent intent = new Intent(EventType.CONNECTION_STATE.name());
        intent.putExtra("TYPE", EventType.CONNECTION_STATE.code);
        this.context.sendBroadcast(intent);
        // After connecting, the first-start flag is saved as false, any countdown is cancelled,
        // and notification 11 is removed. A failure while cancelling the notification is ignored.
        this.connection.saveFirstStart(false);
        this.connection.cancelCountdown();
        try {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(11);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isConnected() {

        return connected;
    }

    @Override
    public boolean isReady() {

        // Ready means the device manager reports it has more containers.
        return this.connection.hasMoreContainers();
    }

    @Override
    public void onContainerList(List<KeyContainer> list) {

        // The reference is replaced, not copied; receivers of CONTAINER_LIST read the new list
        // through instance.containers.
        containers = list;
        Intent intent = new Intent(EventType.CONTAINER_LIST.name());
        intent.putExtra("TYPE", EventType.CONTAINER_LIST.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onPathSelected(FolderLayout pending) {
        // A container still to be mounted is listed once its mount status arrives.
        if (pending instanceof ContainerView && !((ContainerView) pending).getContainer().loaded) {
            pendingItem = pending;
        } else {
            // Loaded containers and plain folders are listed right away, with the selected key set
            // first.
            setPath(pending.getPath());
            connection.requestStorageContent(pending.getPath());
            idle = false;
        }
    }

    @Override
    public void onBatteryLevel(int level) {

        Intent intent = new Intent(EventType.BATTERY.name());
        intent.putExtra("TYPE", EventType.BATTERY.code);
        intent.putExtra(EventType.BATTERY.name(), level);
        this.context.sendBroadcast(intent);
    }

    @Override
    public int getFreeSpaceMB() {

        return this.connection.getFreeSpaceMB();
    }

    @Override
    public boolean openContainer(int containerId) {

        return this.connection.openContainer(containerId);
    }

    public void setPath(String path) {

        this.connection.selectedKey = path;
    }

    @Override
    public void onExternalDetected() {

        externalPresent = true;
        Intent intent = new Intent(EventType.EXTERNAL_DETECTED.name());
        intent.putExtra("TYPE", EventType.EXTERNAL_DETECTED.code);
        this.context.sendBroadcast(intent);
    }

    @Override
    public void onExternalRemoved() {

        externalPresent = false;
        Intent intent = new Intent(EventType.EXTERNAL_NOT_PRESENT.name());
        intent.putExtra("TYPE", EventType.EXTERNAL_NOT_PRESENT.code);
        this.context.sendBroadcast(intent);
    }

    /**
     * Returns the count of user containers held by the device manager.
     */
    public int getStatus() {

        return this.connection.containers.countUserContainers();
    }

    /**
     * Saves first start as true, shuts the device down and finalizes the connection, then cancels
     * notification 11 if the service is available.
     */
    public void release() {

        this.connection.saveFirstStart(true);
        this.connection.shutdownLokly();
        this.connection.finalizeConnection();
        NotificationManager notificationManager = (NotificationManager) this.context.getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(11);
    }

    public void disconnectGatt() {
        // This does the same as release but finalizes before shutting down, and it leaves the
        // notification alone.
        this.connection.saveFirstStart(true);
        this.connection.finalizeConnection();
        this.connection.shutdownLokly();
    }

    @Override
    public void onDisconnected() {

        if (!disconnecting) {
            connected = false;
            Intent intent = new Intent(EventType.CONNECTION_STATE.name());
            intent.putExtra("TYPE", EventType.CONNECTION_STATE.code);
            this.context.sendBroadcast(intent);

            // The manager is rebuilt only when isFirstStart() returns false. The new one is given
            // the activity-level context, not the application context the constructor uses.
            if (!this.connection.isFirstStart()) {
                // Replace the device manager with a fresh one bound to the same device
                BluetoothDevice device = this.connection.bluetoothDevice;
                this.connection.finalizeConnection();
                com.issc.util.LogUtil.e("myTimerForBLEDisconnecting bleprotocol clear");
                connection = new LoklyDeviceManager(context);
                connection.setBluetoothDevice(device);
                connection.listener = this;
                connection.rebindService();
            }
        }
    }

    @Override
    public void showToast(final int textId) {

        // The toast is posted to the main looper, so this can be called from any thread.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, context.getString(textId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns six strings in this order: device app, host app, device bootloader, host bootloader,
     * device mode, host mode. Both mode strings come from isHostInBootloaderMode(): the bootloader
     * text when it returns true, the application text otherwise.
     */
    public String[] getModeStrings() {
        String str_hostmode = !LoklyDeviceManager.isHostInBootloaderMode() ?
                LoklyApplication.getAppContext().getString(R.string.application_mode)
                : LoklyApplication.getAppContext().getString(R.string.bootloader_mode),
        str_devicemode = LoklyDeviceManager.isHostInBootloaderMode() ?
                LoklyApplication.getAppContext().getString(R.string.bootloader_mode)
                : LoklyApplication.getAppContext().getString(R.string.application_mode);

        String device_bootloader = connection.deviceBootloaderVersion,
                device_app = connection.deviceAppVersion,
                host_bootloader = connection.hostBootloaderVersion,
                host_app = connection.hostAppVersion;

        return (new String[] { device_app, host_app, device_bootloader, host_bootloader, str_devicemode, str_hostmode });
    }

    /**
     * Each constant's code is the "TYPE" value that receivers such as CopyActivity switch on. Its
     * name is used as both the broadcast action and the payload key.
     */
    public enum EventType {

        CONNECTION_STATE(1), CONTAINER_LIST(2), ALARM(3), BATTERY(4), CONTAINER_ADDED(5), FILE_ADDED(6), CONTAINER_DELETED(7), SHUTDOWN(
                8), EXTERNAL_DETECTED(9), EXTERNAL_NOT_PRESENT(10), ON_TICK(11), CLOSE_CONTAINER(12), END_CONTAINER(
                13), START_CONTAINER(14), COPY_FINISHED(15), MOUNT_STATUS(16), FOTA_START(17), FOTA_PUSH(18), FOTA_STATE(19),
        FOTA_FINISH(20), UPDATE_VERSIONS(21), PROVIDE_DELETE_FILE_STATUS(22);

        final int code;

        EventType(int value) {

            code = value;
        }
    }
}
