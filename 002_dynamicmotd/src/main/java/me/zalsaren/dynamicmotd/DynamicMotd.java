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

public class DynamicMotd extends JavaPlugin {

	PluginManager pm;
	MyConfigManager cm;
	Util u = Util.getInstance();

	public static MyConfig playersConfig;
	private static DynamicMotd instance;

	private boolean needsUpdate;
	private String oldVersion;
	private String newVersion;

	@Override
	public void onEnable() {
		instance = this;
		pm = getServer().getPluginManager();

		registerEvents();
		registerCmds();

		saveDefaultConfig();
		cm = new MyConfigManager(this);
		// Stored statically so listeners and commands can reach it through getPlayersConfig.
		playersConfig = cm.getNewConfig("players.yml", new String[] { "Player Information" });
		u.createFolder("server-icons");
		u.createFolder("player-heads");
		u.createFolder("join-images");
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

	@Override
	public void onDisable() {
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

	public static DynamicMotd getInstance() {
		return instance;
	}

	public static MyConfig getPlayersConfig() {
		return playersConfig;
	}

	public void registerEvents() {
		pm.registerEvents(new ServerPing(), this);
		pm.registerEvents(new ServerIcon(), this);
		pm.registerEvents(new ServerJoinPlayerHead(), this);
		pm.registerEvents(new PlayerJoin(), this);
		pm.registerEvents(new JoinImageMessage(), this);
		pm.registerEvents(new PlayerCount(), this);
		pm.registerEvents(new UpdateCheck(), this);
	}

	public void registerCmds() {
		getCommand("dynamicmotd").setExecutor(new ReloadConfigurationFiles());
	}

	public String getNewVersion() {
		return newVersion;
	}

	public String getOldVersion() {
		return oldVersion;
	}

}
