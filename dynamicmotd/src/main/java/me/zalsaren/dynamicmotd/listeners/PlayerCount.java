/*
 * On each server list ping, while plugin-enabled is true, replaces the advertised maximum player
 * count with the max-players config value. A missing key or -1 leaves the server's own maximum,
 * and a value that does not parse as a whole number only logs a warning unless silent-mode is
 * true.
 */
package me.zalsaren.dynamicmotd.listeners;

import me.zalsaren.dynamicmotd.DynamicMotd;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public class PlayerCount implements Listener{

	
	
	
	
	@EventHandler
	public void setMaxPlayers(ServerListPingEvent e){
		
		if(DynamicMotd.getInstance().getConfig().getBoolean("plugin-enabled") == true)
		{
		
		if(DynamicMotd.getInstance().getConfig().get("max-players") != null)
        {
			// getInt gives 0 for text that is not a number, so such text passes this check and
			// reaches the parse below.
			if(DynamicMotd.getInstance().getConfig().getInt("max-players") != -1)
			{
        
        
        try
        {
        
        // Read as text, so a value that is not a whole number fails here and is warned about.
        e.setMaxPlayers(Integer.parseInt(DynamicMotd.getInstance().getConfig().getString("max-players")));
        }
        
      
        
        catch(Exception ex)
        {
        	if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
        	{
        	DynamicMotd.getInstance().getLogger().warning("The option under 'max-players' in the config.yml is not a valid number!");
        	}
        }
        
        }
		}
		}
		
	}
	
	
}
