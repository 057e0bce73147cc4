// Stand-in for the Bukkit API: the static door to the running server.
package org.bukkit;

import java.io.File;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	/**
	 * Bukkit throws once a server is set; this stub replaces it.
	 */
	public static void setServer(Server running) {
		server = running;
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}

	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}

	public static CachedServerIcon loadServerIcon(File file) throws Exception {
		return server.loadServerIcon(file);
	}
}
