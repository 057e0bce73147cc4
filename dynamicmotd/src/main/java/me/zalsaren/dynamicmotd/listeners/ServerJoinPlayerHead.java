/*
 * When a player joins while the plugin is enabled, asks Util for two downloads of that player's
 * head, an image and a render. It does so only for addresses whose hash the pre-login listener has
 * already stored in the players config.
 */
package me.zalsaren.dynamicmotd.listeners;

import me.zalsaren.dynamicmotd.DynamicMotd;
import me.zalsaren.dynamicmotd.util.Util;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class ServerJoinPlayerHead implements Listener{

	Util u = Util.getInstance();
	
	
	
	
	@EventHandler(priority=EventPriority.HIGH)
	public void playerHeadPing(PlayerJoinEvent e)
	{
		
		if(DynamicMotd.getInstance().getConfig().getBoolean("plugin-enabled") == true)
		{
		
		String hashedIP = u.hashPlayerIP(e.getPlayer().getAddress().getAddress().getHostAddress());
		
		if(DynamicMotd.getPlayersConfig().contains(hashedIP))
		{
			
			u.downloadPlayerHeadImage(e.getPlayer());
			
			u.downloadPlayerHeadRender(e.getPlayer());
		}
		
		}
	}
	
}
