package me.zalsaren.dynamicmotd.util;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hands out the plugin's own YAML files (players.yml) from its data folder.
 */
public class MyConfigManager {
	
	private final JavaPlugin plugin;
	
	public MyConfigManager(JavaPlugin plugin) {
		this.plugin = plugin;
	}
	
	/**
	 * Returns the file fileName of the data folder. A file that does not exist yet is written at
	 * once, holding only the header lines as comments.
	 */
	public MyConfig getNewConfig(String fileName, String[] header) {
		File file = new File(plugin.getDataFolder(), fileName);
		MyConfig config = new MyConfig(file, header);
		if (!file.exists()) {
			config.saveConfig();
		}
		return config;
	}
	
}
