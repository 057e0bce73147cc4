package me.zalsaren.dynamicmotd;

import me.zalsaren.dynamicmotd.commands.ReloadConfigurationFiles;
import me.zalsaren.dynamicmotd.listeners.JoinImageMessage;
import me.zalsaren.dynamicmotd.listeners.PlayerCount;
import me.zalsaren.dynamicmotd.listeners.PlayerJoin;
import me.zalsaren.dynamicmotd.listeners.ServerIcon;
import me.zalsaren.dynamicmotd.listeners.ServerJoinPlayerHead;
import me.zalsaren.dynamicmotd.listeners.ServerPing;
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
		playersConfig = cm.getNewConfig("players.yml", new String[] {"Player Information"});
		
		// Create folders
		u.createFolder("server-icons");
		// player-heads and join-images are the folders JoinImageMessage reads images from.
		u.createFolder("player-heads");
		u.createFolder("join-images");
		
		// Download the default player head and head render
		u.downloadPlayerHead("MHF_Question", "default");
		u.downloadHeadRender("MHF_Question", "default_render");
	}
	
	// Called on disable
	@Override
	public void onDisable() {
		// getInstance returns null from here on.
		instance = null;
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
	}
	
	// Register Commands
	public void registerCmds() {
		// "dynamicmotd" must be declared in plugin.yml, or getCommand returns null here.
		getCommand("dynamicmotd").setExecutor(new ReloadConfigurationFiles());
	}

}
