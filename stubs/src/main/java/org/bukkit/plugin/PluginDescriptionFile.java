// Stand-in for the Bukkit API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
	private final Map<String, Object> yaml;

	public PluginDescriptionFile(InputStream stream) {
		yaml = new Yaml().load(stream);
	}

	public String getName() {
		return String.valueOf(yaml.get("name"));
	}

	public String getMain() {
		return String.valueOf(yaml.get("main"));
	}

	public String getVersion() {
		return String.valueOf(yaml.get("version"));
	}

	// The commands that plugin.yml declares, by name.
	@SuppressWarnings("unchecked")
	public Map<String, Object> getCommands() {
		Object commands = yaml.get("commands");
		return commands instanceof Map ? (Map<String, Object>) commands : Map.of();
	}
}
