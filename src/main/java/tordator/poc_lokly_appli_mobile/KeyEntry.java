package tordator.poc_lokly_appli_mobile;

import java.io.Serializable;

/**
 * Container for the file entry
 */
public final class KeyEntry implements Serializable {
    public boolean enabled;
    public String name;
    public long timestamp;
    public String data;


    /**
     * The int timestamp widens to long. The label is kept as name and the path as data.
     */
    public KeyEntry(boolean enabled, String label, int timestamp, String path) {
        this.enabled =enabled;
        this.name = label;
        this.timestamp = timestamp;
        this.data = path;
    }

}
