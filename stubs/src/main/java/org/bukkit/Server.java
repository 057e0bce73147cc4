// Stand-in for the Bukkit API: what a server offers its plug-ins.
package org.bukkit;

import java.io.File;
import java.util.Collection;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;

public interface Server {
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	Collection<? extends Player> getOnlinePlayers();

	// The online player of that name, in any letter case, or null.
	Player getPlayer(String name);

	// Only a 64x64 image is taken; anything else throws.
	CachedServerIcon loadServerIcon(File file) throws Exception;

	// A command that a plug-in's plugin.yml declares, or null.
	PluginCommand getPluginCommand(String name);
}
