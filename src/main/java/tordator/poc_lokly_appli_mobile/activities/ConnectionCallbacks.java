package tordator.poc_lokly_appli_mobile.activities;

/**
 * Callbacks for a connection changing, being reset and finishing.
 */
public interface ConnectionCallbacks {
    void onConnectionChanged(boolean changed);
    void onConnectionReset();
    void onConnectionFinished();
}
