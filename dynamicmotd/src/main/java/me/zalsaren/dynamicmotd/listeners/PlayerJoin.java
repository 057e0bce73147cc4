/*
 * Before a login completes, records each connecting address in the players config under the Util
 * hash of its IP, with the player's name and UUID. It keeps the stored name current when a
 * different name logs in from the same address. ServerPing and ServerJoinPlayerHead look these
 * entries up by the same hash.
 */
package me.zalsaren.dynamicmotd.listeners;

import me.zalsaren.dynamicmotd.DynamicMotd;
import me.zalsaren.dynamicmotd.util.Util;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class PlayerJoin implements Listener{

	Util u = Util.getInstance();
	
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onPlayerJoin(AsyncPlayerPreLoginEvent e)
	{
		
		if(DynamicMotd.getInstance().getConfig().getBoolean("plugin-enabled") == true)
		{
		
		String playerName = e.getName();
		
		String hashedIP = u.hashPlayerIP(e.getAddress().getHostAddress());
		
		if(!DynamicMotd.getPlayersConfig().contains(hashedIP)){
			
			
			DynamicMotd.getPlayersConfig().set(hashedIP + ".name", playerName);
			DynamicMotd.getPlayersConfig().set(hashedIP + ".uuid", e.getUniqueId().toString());
			
			DynamicMotd.getPlayersConfig().saveConfig();
		}
		
		// An entry created just above already holds this name, so the branch below saves only when
		// a known address arrives with a new name.
		if(DynamicMotd.getPlayersConfig().contains(hashedIP))
		{
			
			if(!playerName.equals(DynamicMotd.getPlayersConfig().getString(hashedIP + ".name")))
			{
				
				DynamicMotd.getPlayersConfig().set(hashedIP + ".name", playerName);
				DynamicMotd.getPlayersConfig().saveConfig();
			}
			
		}
		
		}
		
	}
	

}
