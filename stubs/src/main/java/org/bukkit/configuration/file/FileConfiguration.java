// Stand-in for the Bukkit API: values read and written by dotted paths, such as "abc.name".
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
	protected Map<String, Object> root = new LinkedHashMap<>();

	public Object get(String path) {
		Object node = root;
		for (String key : path.split("\\.")) {
			if (!(node instanceof Map)) {
				return null;
			}
			node = ((Map<?, ?>) node).get(key);
		}
		return node;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null || value instanceof Map ? null : value.toString();
	}

	/**
	 * There are no defaults here: Bukkit's getBoolean and getInt fall back to default values, such
	 * as those from the bundled config.yml, before giving false or 0.
	 */
	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean value && value;
	}

	public int getInt(String path) {
		return get(path) instanceof Number value ? value.intValue() : 0;
	}

	public List<String> getStringList(String path) {
		ArrayList<String> list = new ArrayList<>();
		if (get(path) instanceof List<?> values) {
			for (Object value : values) {
				if (value != null) {
					list.add(value.toString());
				}
			}
		}
		return list;
	}

	// Sets the value, making the sections on the way; null removes it.
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		if (value == null) {
			section.remove(keys[keys.length - 1]);
		} else {
			section.put(keys[keys.length - 1], value);
		}
	}
}
