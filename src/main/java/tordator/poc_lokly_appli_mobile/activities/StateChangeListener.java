package tordator.poc_lokly_appli_mobile.activities;

import tordator.poc_lokly_appli_mobile.KeyContainer;

/**
 * Notified when a KeyContainer is selected or unselected.
 */
public interface StateChangeListener {
    void onStateChanged(KeyContainer container, boolean selected);
}
