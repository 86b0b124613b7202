/*
 * Declares the callbacks and queries an implementer provides to a connection layer. The
 * on-prefixed methods take container lists, file and copy events, mount status, firmware-update
 * steps, battery level and connection changes. The other methods answer with free space, readiness
 * and connection state, or accept open and add requests.
 */
package tordator.poc_lokly_appli_mobile;

import java.util.List;

import tordator.poc_lokly_appli_mobile.widgets.FolderLayout;

public interface ChannelControl {
    void onContainerList(List<KeyContainer> containers);
    void onFileAdded(KeyEntry entry);
    void onContainerAdded(boolean result);
    void onPathSelected(FolderLayout folderLayout);
    void onTick(String tick);
    void onContainerClosed(int id);
    void onContainerEnded();
    void onShutdown();
    void onCopyFinished(String file);
    int getFreeSpaceMB();
    boolean openContainer(int containerId);
    boolean addContainer(String name, int sizeMB);
    void onUpdateVersions();
    void onMountStatus(int id, int status);
    boolean isConnected();
    boolean isReady();
    void onFotaState(int state);
    void onFotaStart(long size);
    void onFotaPush();
    void onFotaFinished();
    void onBatteryLevel(int value);
    void onDeleteFileStatus();
    void showToast(int text);
    void onExternalDetected();
    void onExternalRemoved();
    void onDisconnected();
    void onConnected();
}
