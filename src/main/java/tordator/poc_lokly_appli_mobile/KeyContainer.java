package tordator.poc_lokly_appli_mobile;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Container for key, a key container abstraction
 */
public final class KeyContainer implements Serializable {
	public int id;
	public String name;
	public boolean active;
	public int type;
	public int index;
	byte[] key;
	/**
	 * Transient fields are not serialized. After deserialization they come back as false, null or
	 * 0.
	 */
	public transient boolean loaded;
	public transient boolean selected;
	public String path;
	private transient String label;
	transient long lastSeen;
	public transient long lastUsed;

	/**
	 * Constructs the container
	 *
	 * @param id     - container id
	 * @param name   - printable name
	 * @param active - write-protected flag
	 * @param type   - offset of the container on the device, in MB
	 * @param index  - size of the container, in MB
	 * @param key    - container key
	 * @param path   - name of the device whose saved list holds it
     *
     */
	public KeyContainer(int id, String name, boolean active, int type,
			int index, byte[] key,String path) {
		this.id = id;
		this.name = name;
		this.active = active;
		this.type = type;
		this.index = index;
		this.key = key;
		this.loaded = false;
		this.selected = false;
        this.path = path;
		label = "" + id + ":";
        lastSeen = 0;
		lastUsed = 0;
    }

    /**
     * Fetches cached label
     *
     * @return the label
     */
    public final String getLabel() {
		// label is transient, so it is null after deserialization and rebuilt here. For example,
		// id 3 gives "3:".
		if(label==null)
			label = "" + id + ":";
		return label;
    }

    /**
     * Updates the selection status
     *
     * @param selected the selection status
     */
    public final void updateSelected(final boolean selected) {
        // Selection can be switched on only for a loaded container; switching it off always
        // applies.
        if (loaded && selected)
            this.selected = selected;
		else if (!selected)
            this.selected = false;
    }

    /**
     * Resets the container status
     */
    public final void reset() {
		loaded = false;
		selected = false;
    }

	/**
	 * Lists every declared field through reflection. byte[] prints as type and hash, not its
	 * contents.
	 */
	@Override
	public final String toString() {
		StringBuilder result = new StringBuilder();
		String newLine = System.getProperty("line.separator");

		result.append(this.getClass().getName());
		result.append(" Object {");
		result.append(newLine);

		//determine fields declared in this class only (no fields of superclass)
		Field[] fields = this.getClass().getDeclaredFields();

		//print field names paired with their values
		for (Field field : fields) {
			result.append("  ");
			try {
				result.append(field.getName());
				result.append(": ");
				result.append(field.get(this));
			} catch (IllegalAccessException ex) {
				System.out.println(ex);
			}
			result.append(newLine);
		}
		result.append("}");

		return result.toString();
	}
}
