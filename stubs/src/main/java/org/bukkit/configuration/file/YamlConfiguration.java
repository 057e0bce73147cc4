// Stand-in for the Bukkit API: a configuration kept in a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	// A missing or unreadable file gives an empty configuration.
	@SuppressWarnings("unchecked")
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		if (file.isFile()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				Object data = new Yaml().load(reader);
				if (data instanceof Map) {
					config.root = new LinkedHashMap<>((Map<String, Object>) data);
				}
			} catch (IOException | RuntimeException e) {
				// Bukkit logs this at SEVERE through its logger; this stub prints it to standard
				// error.
				System.err.println("Cannot load " + file + ": " + e);
			}
		}
		return config;
	}

	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		return root.isEmpty() ? "" : new Yaml(options).dump(root);
	}
}
