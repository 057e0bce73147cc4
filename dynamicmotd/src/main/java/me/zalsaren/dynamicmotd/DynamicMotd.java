package me.zalsaren.dynamicmotd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import me.zalsaren.dynamicmotd.commands.ReloadConfigurationFiles;
import me.zalsaren.dynamicmotd.listeners.JoinImageMessage;
import me.zalsaren.dynamicmotd.listeners.PlayerCount;
import me.zalsaren.dynamicmotd.listeners.PlayerJoin;
import me.zalsaren.dynamicmotd.listeners.ServerIcon;
import me.zalsaren.dynamicmotd.listeners.ServerJoinPlayerHead;
import me.zalsaren.dynamicmotd.listeners.ServerPing;
import me.zalsaren.dynamicmotd.listeners.UpdateCheck;
import me.zalsaren.dynamicmotd.util.MyConfig;
import me.zalsaren.dynamicmotd.util.MyConfigManager;
import me.zalsaren.dynamicmotd.util.Util;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. The static instance and players config are set in onEnable, so they are only
 * usable between onEnable and onDisable.
 */
public class DynamicMotd extends JavaPlugin {
	PluginManager pm;
	
	MyConfigManager cm;
	
	Util u = Util.getInstance();
	
	public static MyConfig playersConfig;
	
	// Instance
	private static DynamicMotd instance;
	
	private boolean needsUpdate;
	private String oldVersion;
	private String newVersion;
	
	
	// Called on enable
	@Override
	public void onEnable() {
		// Set first so the listeners and the command executor registered below can already reach
		// the plugin through getInstance.
		instance = this;
		
		pm = getServer().getPluginManager();
		registerEvents();
		registerCmds();
		
		// Creates a config file unless it already exists
		this.saveDefaultConfig();
		
		cm = new MyConfigManager(this);
		// players.yml stays null until onEnable runs. The reload command reloads it together with
		// config.yml.
		// Stored statically so listeners and commands can reach it through getPlayersConfig.
		playersConfig = cm.getNewConfig("players.yml", new String[] {"Player Information"});
		
		// Create folders
		u.createFolder("server-icons");
		// player-heads and join-images are the folders JoinImageMessage reads images from.
		u.createFolder("player-heads");
		u.createFolder("join-images");
		
		// Download the default player head and head render
		u.downloadPlayerHead("MHF_Question", "default");
		u.downloadHeadRender("MHF_Question", "default_render");

		// The check runs on the server thread inside onEnable, so startup waits for the HTTP round
		// trip. Any exception leaves needsUpdate false and newVersion null.
		if (getConfig().getBoolean("check-for-updates")) {
			getLogger().info("Checking for updates...");
			try {
				// Ask the Spigot API for the latest published version of the resource
				HttpURLConnection c = (HttpURLConnection) new URL("http://www.spigotmc.org/api/general.php")
						.openConnection();
				// Output must be enabled before getOutputStream can carry the POST body.
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.getOutputStream()
						.write(("key=YOUR_API_KEY&resource=31254")
								.getBytes("UTF-8"));
				oldVersion = getDescription().getVersion();
				// Only the first response line is read, and letters and spaces are stripped, so
				// "v1.4 Beta" becomes "1.4".
				newVersion = new BufferedReader(new InputStreamReader(c.getInputStream())).readLine().replaceAll("[a-zA-Z ]",
						"");
				// Plain string comparison: any mismatch with the plugin.yml version, including a
				// lower remote one, sets needsUpdate.
				if (!newVersion.equals(oldVersion)) {
					needsUpdate = true;
					getLogger().info("[+]====================================================[+]");
					getLogger().info("A new version of DynamicMotd has been found!");
					getLogger().info("You are using version " + oldVersion + ", please update to " + newVersion + "!");
					getLogger().info("Download it at https://www.spigotmc.org/resources/dynamic-motd.31254/");
					getLogger().info("[+]====================================================[+]");
				} else {
					needsUpdate = false;
					getLogger().info("[+]===========================================[+]");
					getLogger().info("You are using the latest version of DynamicMotd!");
					getLogger().info("[+]===========================================[+]");
				}
			} catch (Exception e) {
				e.printStackTrace();
				getLogger().info("[+]===============================================[+]");
				getLogger().info("An error occurred while checking for updates, the servers might be down!");
				getLogger().info("[+]===============================================[+]");
			}
		}
	}
	
	// Called on disable
	@Override
	public void onDisable() {
		// getInstance returns null from here on.
		// Clearing the static reference means getInstance returns null after disable instead of
		// the old plugin object.
		instance = null;
	}
	
	/**
	 * Stays false when update checks are off or the check failed.
	 */
	public boolean needsUpdating() {
		return needsUpdate;
	}
	
	// Returns an instance of the plugin (use for %INSTANCE%.getConfig())
	public static DynamicMotd getInstance() {
		return instance;
	}
	
	public static MyConfig getPlayersConfig() {
		return playersConfig;
	}
	
	// Register events here
	public void registerEvents() {
		pm.registerEvents(new ServerPing(), this);
		pm.registerEvents(new ServerIcon(), this);
		pm.registerEvents(new ServerJoinPlayerHead(), this);
		pm.registerEvents(new PlayerJoin(), this);
		pm.registerEvents(new JoinImageMessage(), this);
		pm.registerEvents(new PlayerCount(), this);
		pm.registerEvents(new UpdateCheck(), this);
	}
	
	// Register Commands
	public void registerCmds() {
		// "dynamicmotd" must be declared in plugin.yml, or getCommand returns null here.
		getCommand("dynamicmotd").setExecutor(new ReloadConfigurationFiles());
	}
	
	public String getNewVersion() {
		return newVersion;
	}
	
	public String getOldVersion() {
		return oldVersion;
	}

}
