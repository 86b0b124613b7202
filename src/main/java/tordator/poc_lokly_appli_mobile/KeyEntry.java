package tordator.poc_lokly_appli_mobile;

import java.io.Serializable;

/**
 * Container for the file entry
 */
public final class KeyEntry implements Serializable {
    public boolean isDirectory;
    public String name;
    public long size;
    public String path;


    /**
     * The int size widens to long. The label is kept as name.
     */
    public KeyEntry(boolean isDirectory, String label, int size, String path) {
        this.isDirectory =isDirectory;
        this.name = label;
        this.size = size;
        this.path = path;
    }

}
