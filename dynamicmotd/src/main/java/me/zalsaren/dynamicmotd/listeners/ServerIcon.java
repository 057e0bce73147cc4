/*
 * Picks the icon shown in the server list for each ping, driven by config flags. With random-icon
 * on, one entry from the plugin's server-icons folder is chosen at random. Otherwise, with
 * player-head-icon on, the pinging address is hashed and looked up in the players config. A known
 * address gets its own head image from player-heads, named "<name>.png" or "<name>_render.png" by
 * head-icon-type, and an unknown one gets the matching default image. Every load goes through
 * Bukkit.loadServerIcon, and failures are logged only while silent-mode is false.
 */
package me.zalsaren.dynamicmotd.listeners;

import java.io.File;

import me.zalsaren.dynamicmotd.DynamicMotd;
import me.zalsaren.dynamicmotd.util.Util;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;

/**
 * Chooses the ping icon. A random-icon setting takes precedence over player-head icons. When no
 * file applies, the server's own icon stays.
 */
public class ServerIcon implements Listener{

	/**
	 * Obtained once when the listener is created and reused on every ping for address hashing,
	 * random draws and the skin update checks.
	 */
	Util u = Util.getInstance();
	
	/**
	 * This field is shared across pings. It is reassigned on every random-icon ping before
	 * icons[iconNumber] reads it.
	 */
	private int iconNumber;
	
	
	
	
	/**
	 * Runs for each server list ping and either sets one icon on the event or leaves it untouched.
	 * Each load sits in its own try block, so a bad image affects only that ping.
	 */
	@SuppressWarnings("deprecation")
	@EventHandler
	public void setIcon(ServerListPingEvent e)
	{
		
		// With plugin-enabled false nothing below runs, so the ping keeps whatever icon the server
		// already supplies.
		if(DynamicMotd.getInstance().getConfig().getBoolean("plugin-enabled") == true)
		{
		
		// This key matches the one PlayerJoin writes, so pings from known addresses can be matched
		// to a stored name.
		String hashedIP = u.hashPlayerIP(e.getAddress().getHostAddress());
		
		
		// Once random-icon is true the head options are never read, even when the folder is
		// missing or empty.
		if(DynamicMotd.getInstance().getConfig().getBoolean("random-icon") == true)
		{
			
			// The folder path is relative to the plugin's data folder and is built by string
			// concatenation.
			File iconsFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/server-icons");
			
			
			// A missing folder, or a plain file with this name, ends the handler with no warning.
			// The empty-folder warning below is only reached when the directory exists.
			if(iconsFolder.isDirectory())
			{
			
			// listFiles returns null on an I/O error. Every entry counts, including non-image
			// files, which then fail in loadServerIcon and are logged.
			File[] icons = iconsFolder.listFiles();
			
			
			if(icons != null && icons.length >= 1)
			{
				
				// A single file is always used at index 0. With more files, u.randInt picks a
				// position from 1 to length, and the index is one below it.
				if(icons.length > 1)
				{
			// Example with three files: randInt(1, 3) returning 2 gives index 1, the second entry.
			// File.listFiles gives no guaranteed order, so a position is not tied to a particular
			// file name.
			iconNumber = u.randInt(1, icons.length) - 1;
				}
				
				else
				{
					
					// One file means index 0 directly, with no random draw.
					iconNumber = 0;
					
				}
			
			// Rebuilds the path from the entry's name under the same folder. A subfolder inside
			// server-icons can be chosen here too, and it then fails to load.
			File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/server-icons/"+ icons[iconNumber].getName()+"");
			
			
			// Nothing is cached here, so the file is read again on each ping and replacing an
			// image takes effect on the next ping.
			try
			{
				
				// Bukkit.loadServerIcon rejects images that are not 64x64 pixels. On any failure
				// the ping keeps the server's default icon.
				e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
				
			}
			
			catch(Exception ex)
			{
				
				
				if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
				{
					
					// The stack trace goes to standard error before the two warnings, which name
					// the file but not its folder.
					ex.printStackTrace();
					
					DynamicMotd.getInstance().getLogger().warning("An error occurred while setting the server icon using "+ serverIcon.getName()+"");
					DynamicMotd.getInstance().getLogger().warning("Please make sure that "+ serverIcon.getName()+" is a valid image and is 64x64 pixels!");
					
				}
				
				
			}
			
			
				
			}
			
			else
			{
				
				
				// Reached when listFiles returned null or no entries. The warning repeats on every
				// ping until the folder holds a file.
				if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
				{
				
				DynamicMotd.getInstance().getLogger().warning("The random-icon option is enabled but there are no images in the server-icons folder!");
				
				}
				
			}

		}
		
		}
		
		else if(DynamicMotd.getInstance().getConfig().getBoolean("random-icon") == false)
		{
			
			// Head icons are considered only when random-icon is false.
			if(DynamicMotd.getInstance().getConfig().getBoolean("player-head-icon") == true)
			{
				
				// This null check guards the equalsIgnoreCase calls below, which would otherwise
				// throw on a missing head-icon-type.
				if(DynamicMotd.getInstance().getConfig().get("head-icon-type") != null)
				{
			
			// The type is compared case-insensitively, so "normal" or "Normal" also selects flat
			// head images.
			if(DynamicMotd.getInstance().getConfig().getString("head-icon-type").equalsIgnoreCase("NORMAL"))
			{
				
				
				// Addresses never seen at pre-login get default.png, because no stored name exists
				// to match against.
				if(!DynamicMotd.getPlayersConfig().contains(hashedIP))
				{
					
					
					// The fallback is a fixed file name. If default.png is absent, the load throws
					// and, unless silent, is logged on every ping from an unknown address.
					File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/default.png");
					
					try
					{
						
						e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
						
					}
					
					catch(Exception ex)
					{
						
						
						if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
						{
							
							ex.printStackTrace();
							
							DynamicMotd.getInstance().getLogger().warning("An error occurred while loading the default head image!");
							
						}
						
						
					}
					
				}
				
				else
				{
					
					File headIconFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
						
					// The stored name is matched case-insensitively against "<name>.png".
					String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
					
						// If player-heads is missing or no file matches, no icon is set and
						// nothing is logged, so the server's own icon stays.
						if(headIconFolder.isDirectory())
						{
							
							
							File[] headIcons = headIconFolder.listFiles();
							
							
							// listFiles returns null on an I/O error, and the loop is then
							// skipped.
							if(headIcons != null)
							{
			
								// Entries are compared by name only. If the stored entry has no
								// name field, playerName is null and the concatenation looks for
								// "null.png".
								for(File head : headIcons)
								{
									
									
									// The first matching file wins. Every branch breaks after one
									// load attempt, even a failed one, so no further file is
									// tried.
									if(head.getName().equalsIgnoreCase(playerName+".png"))
									{
										
										
										// This flag only decides whether checkForSkinUpdate runs
										// before the load. That call receives the stored name and
										// the hashed address.
										if(DynamicMotd.getInstance().getConfig().getBoolean("check-for-skin-updates") == true)
										{
											
											// Either result loads the same file. The only
											// difference from the branch without update checks is
											// that this call is made.
											if(u.checkForSkinUpdate(playerName, hashedIP) == true)
											{
												
												
												File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/"+head.getName()+"");
												
												try
												{
													
													e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
													
													// Stopping after a successful load means a later
													// file whose name differs only in letter case, such
													// as "steve.png" beside "Steve.png", does not
													// replace this icon.
													break;
												}
												
												catch(Exception ex)
												{
													
													
													if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
													{
														
														ex.printStackTrace();
														
														DynamicMotd.getInstance().getLogger().warning("An error occurred while loading "+playerName+"'s image!");
														
													}
													
													break;
												}
												
											}
											
											else
											{
												
												File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/"+head.getName()+"");
												
												try
												{
													
													e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
													
													break;
												}
												
												catch(Exception ex)
												{
													
													
													if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
													{
														
														ex.printStackTrace();
														
														DynamicMotd.getInstance().getLogger().warning("An error occurred while loading "+playerName+"'s image!");
														
													}
													
													break;
												}
												
											}
											
										}
										
										
										else
										{
											
											// With update checks off the file is loaded directly,
											// with the same path, load and error handling as the
											// two branches above.
											File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/"+head.getName()+"");
											
											try
											{
												
												e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
												
												break;
											}
											
											catch(Exception ex)
											{
												
												
												if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
												{
													
													ex.printStackTrace();
													
													DynamicMotd.getInstance().getLogger().warning("An error occurred while loading "+playerName+"'s image!");
													
												}
												
												break;
											}
											
										}
										
									}
									
								}
								
							}
							
						}
					
				}
				
			}
						
						
						else if(DynamicMotd.getInstance().getConfig().getString("head-icon-type").equalsIgnoreCase("RENDER"))
						{
							
							
						// RENDER mirrors the NORMAL branch step for step. It differs only in the
						// file names and in calling checkForHeadRenderUpdate instead of
						// checkForSkinUpdate.
						if(!DynamicMotd.getPlayersConfig().contains(hashedIP))
						{
							
							
							// Unknown addresses get default_render.png, which is loaded and logged
							// the same way as default.png.
							File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/default_render.png");
							
							try
							{
								
								e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
								
							}
							
							catch(Exception ex)
							{
								
								
								if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
								{
									
									ex.printStackTrace();
									
									// This warning text matches the NORMAL branch, so the log line
									// alone does not say which default file failed.
									DynamicMotd.getInstance().getLogger().warning("An error occurred while loading the default head image!");
									
								}
								
								
							}
							
						}
						
						else
						{
							
							File headIconFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
								
							// The name comes from the "<hashedIP>.name" entry, the same lookup the
							// NORMAL branch makes, and a missing field again yields
							// "null_render.png".
							String playerName = DynamicMotd.getPlayersConfig().getString(hashedIP + ".name");
							
								if(headIconFolder.isDirectory())
								{
									
									
									File[] headIcons = headIconFolder.listFiles();
									
									
									if(headIcons != null)
									{
					
										for(File head : headIcons)
										{
											
											
											// A name with no matching render file leaves the
											// server's own icon in place.
											if(head.getName().equalsIgnoreCase(playerName+"_render.png"))
											{
												
												
												if(DynamicMotd.getInstance().getConfig().getBoolean("check-for-skin-updates") == true)
												{
													
													// Either result leads to the same load below. The
													// render check is made only when
													// check-for-skin-updates is true and a matching file
													// was found.
													if(u.checkForHeadRenderUpdate(playerName, hashedIP) == true)
													{
														
														
														File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/"+head.getName()+"");
														
														try
														{
															
															e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
															
															break;
														}
														
														catch(Exception ex)
														{
															
															
															if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
															{
																
																ex.printStackTrace();
																
																DynamicMotd.getInstance().getLogger().warning("An error occurred while loading "+playerName+"'s image!");
																
															}
															
															break;
														}
														
													}
													
													else
													{
														
														File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/"+head.getName()+"");
														
														try
														{
															
															e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
															
															break;
														}
														
														catch(Exception ex)
														{
															
															
															if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
															{
																
																ex.printStackTrace();
																
																DynamicMotd.getInstance().getLogger().warning("An error occurred while loading "+playerName+"'s image!");
																
															}
															
															break;
														}
														
													}
													
												}
												
												
												else
												{
													
													File serverIcon = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads/"+head.getName()+"");
													
													try
													{
														
														e.setServerIcon(Bukkit.loadServerIcon(serverIcon));
														
														break;
													}
													
													catch(Exception ex)
													{
														
														
														if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
														{
															
															ex.printStackTrace();
															
															DynamicMotd.getInstance().getLogger().warning("An error occurred while loading "+playerName+"'s image!");
															
														}
														
														break;
													}
													
												}
												
											}
											
										}
										
									}
									
								}
							
						}
							
						}
						
						
						else if(!DynamicMotd.getInstance().getConfig().getString("head-icon-type").equalsIgnoreCase("NORMAL") && !DynamicMotd.getInstance().getConfig().getString("head-icon-type").equalsIgnoreCase("RENDER"))
						{
						
						
						// Handles any head-icon-type other than NORMAL or RENDER in any letter
						// case. The warning quotes the raw value and repeats on every ping while
						// player-head-icon is on.
						if(DynamicMotd.getInstance().getConfig().getBoolean("silent-mode") == false)
						{
						
						DynamicMotd.getInstance().getLogger().warning("Could not set server icon! '"+DynamicMotd.getInstance().getConfig().getString("head-icon-type")+"' is not a valid icon type!");
					
						}
						
			
						}
					
				}
				
			}
			
		}
		
		}
	}
}
