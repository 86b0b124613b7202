package tordator.poc_lokly_appli_mobile.activities;

/**
 * Callbacks of the edit panel of the selected files: the selection changed or the panel closed,
 * copy the selection, delete it.
 */
public interface ConnectionCallbacks {
    void onSelectionChanged(boolean keep);
    void onCopySelection();
    void onDeleteSelection();
}
