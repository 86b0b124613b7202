package tordator.poc_lokly_appli_mobile.activities;

import tordator.poc_lokly_appli_mobile.KeyContainer;

/**
 * Notified when a KeyContainer's state changes; locked gives the new lock state.
 */
public interface StateChangeListener {
    void onStateChanged(KeyContainer csi, boolean locked);
}
