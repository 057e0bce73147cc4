package me.zalsaren.dynamicmotd.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file of the plugin besides config.yml. Changes stay in memory until saveConfig, which
 * writes the header lines back as comments above the values.
 */
public class MyConfig {
	
	private final File file;
	private final String[] header;
	private YamlConfiguration config;
	
	public MyConfig(File file, String[] header) {
		this.file = file;
		this.header = header;
		reloadConfig();
	}
	
	public boolean contains(String path) {
		return config.contains(path);
	}
	
	public String getString(String path) {
		return config.getString(path);
	}
	
	public void set(String path, Object value) {
		config.set(path, value);
	}
	
	public void saveConfig() {
		StringBuilder text = new StringBuilder();
		for (String line : header) {
			text.append("# ").append(line).append('\n');
		}
		text.append(config.saveToString());
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Drops unsaved changes and reads the file again.
	public void reloadConfig() {
		config = YamlConfiguration.loadConfiguration(file);
	}
	
}
