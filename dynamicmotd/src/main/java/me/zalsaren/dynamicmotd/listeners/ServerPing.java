/*
 * Sets the MOTD of each server list ping from the config, choosing by whether the pinging
 * address's hash is a key in the players config written at pre-login. In fixed mode, known
 * addresses get returning-player-motd and unknown ones get new-player-motd. In random mode, one
 * entry of random-motds is drawn, and unknown addresses are limited to entries without %player%.
 * %player% is replaced with the stored name, and & colour codes are translated before the MOTD is
 * set.
 */
package me.zalsaren.dynamicmotd.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.zalsaren.dynamicmotd.DynamicMotd;
import me.zalsaren.dynamicmotd.util.Util;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

public class ServerPing implements Listener{
	
	Util u = Util.getInstance();
	
	
	
	
		
	@EventHandler
	public void onServerPing(ServerListPingEvent e)
	{
		
		if(DynamicMotd.getInstance().getConfig().getBoolean("plugin-enabled") == true)
		{
		
		
		// The hash must come from the same Util method PlayerJoin uses, or no stored entry will
		// ever match.
		String hashedIP = u.hashPlayerIP(e.getAddress().getHostAddress());
		
		
        // getBoolean gives false for a missing key, so fixed mode is the default.
        if(DynamicMotd.getInstance().getConfig().getBoolean("random-motd") == false)
        {
        
		
		
		// Without returning-player-motd, known addresses keep the server's MOTD and unknown ones
		// still get the new-player MOTD.
		if(DynamicMotd.getInstance().getConfig().get("returning-player-motd") != null || !DynamicMotd.getPlayersConfig().contains(hashedIP))
		{

			
			if(DynamicMotd.getPlayersConfig().contains(hashedIP))
			{
				
				
				// Reaching here with a known address means the condition above found
				// returning-player-motd set, so this string is not null.
				String s = DynamicMotd.getInstance().getConfig().getString("returning-player-motd");
				
				String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
		
			if(s.contains("%player%"))
			{
				
				
				String s1 = s.replaceAll("%player%", playerName);
			
				// Turns & followed by a colour or format code into the section-sign form the
				// client renders.
				String motd =  ChatColor.translateAlternateColorCodes('&',s1);
			
				e.setMotd(motd);
			}
			else
			{
			
				String motd = ChatColor.translateAlternateColorCodes('&',s);
			
				e.setMotd(motd);
      
				
			}
			}
		    else
		    {
			    
		    // Without new-player-motd, unknown addresses see the server's own MOTD.
		    if(DynamicMotd.getInstance().getConfig().get("new-player-motd") != null)
			{

		    	String s = DynamicMotd.getInstance().getConfig().getString("new-player-motd");
		    	
		    	String motd = ChatColor.translateAlternateColorCodes('&',s);
					
				e.setMotd(motd);
		    	
			}
		    
		    }
		}
        }
        
        else if(DynamicMotd.getInstance().getConfig().getBoolean("random-motd") == true)
        {
        	
        	
        	// An empty list leaves the server's MOTD.
        	if(DynamicMotd.getInstance().getConfig().get("random-motds") != null && !DynamicMotd.getInstance().getConfig().getStringList("random-motds").isEmpty())
        	{
        	
        		Random r = new Random();
        		
        		List<String> motds = DynamicMotd.getInstance().getConfig().getStringList("random-motds");
				
        		// The list is non-empty here, so the index runs from 0 to size - 1; with three
        		// entries it is 0, 1 or 2.
        		int index = r.nextInt(motds.size());
        		
        		// For an unknown address this is null, but it is used only in the known-address
        		// branch below.
        		String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
        		
        		if(DynamicMotd.getPlayersConfig().contains(hashedIP))
        		{

        			String s = motds.get(index);
        			
    				if(s.contains("%player%"))
					{
        				
        				String s1 = s.replaceAll("%player%", playerName);
        		
        				String motd = ChatColor.translateAlternateColorCodes('&',s1);
        			
        				e.setMotd(motd);
					}
    				else
    				{
    				String motd = ChatColor.translateAlternateColorCodes('&',s);
        			
    				e.setMotd(motd);
    				}
					
        		}
        		
        		else
        		{
					
        			// new players only get motds without a player name placeholder
        			ArrayList<String> availableMotds = new ArrayList<String>();
        			
        			for(String s : motds){
					
						if(!s.contains("%player%"))
						{
					
						availableMotds.add(s);
						}
					
					}
        			 
        			// The list is never null here; it is empty when every configured entry
        			// contains %player%.
        			if(availableMotds != null && !availableMotds.isEmpty())
					{
        				
        			int i = r.nextInt(availableMotds.size());
        			
        			String s = availableMotds.get(i);
        			
        			String motd = ChatColor.translateAlternateColorCodes('&',s);
        			
					e.setMotd(motd);
					
					// The list is built on each ping, so clearing it here only empties this
					// ping's copy.
					availableMotds.clear(); 		        			
        			}
        			
        			else
        			{
        				
        				
        				// This is the fallback for that all-placeholder case. It logs a warning
        				// unless silent-mode is true, and if new-player-motd is also missing, the
        				// server's MOTD stays.
        				if(DynamicMotd.getInstance().getConfig().get("new-player-motd") != null)
        				{
        					
        					
        			if(!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode"))
        			{
        			DynamicMotd.getInstance().getLogger().warning("Could not grab a random motd because an unexpected error occurred while setting the motd for a new player!.. The plugin will use the motd for new players..");
        			}
        			
        			String s = DynamicMotd.getInstance().getConfig().getString("new-player-motd");
        			
        			String motd = ChatColor.translateAlternateColorCodes('&',s);
        			
					e.setMotd(motd);
        			
        				}
        				
        			}

        		
        	}
        	
        	
        	
        }
        
        }
		
		}
		
	}

}
