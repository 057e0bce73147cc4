/*
 * Notifies joining players about a newer plugin version. On each join it checks three conditions
 * in order: the "check-for-updates" config flag, the "dynamicmotd.use" permission, and whether the
 * plugin reports it needs updating. Only then does it schedule a delayed task that sends two
 * messages.
 */
package me.zalsaren.dynamicmotd.listeners;

import me.zalsaren.dynamicmotd.DynamicMotd;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateCheck implements Listener {

	@EventHandler
	public void updateCheckOnJoin(PlayerJoinEvent e) {
		// Declared final so the anonymous Runnable below can capture it.
		final Player p = e.getPlayer();
		if (DynamicMotd.getInstance().getConfig().getBoolean("check-for-updates")) {
			if (p.hasPermission("dynamicmotd.use")) {
				if (DynamicMotd.getInstance().needsUpdating()) {
					// The delay is 100 server ticks, about five seconds at the normal 20 ticks per
					// second.
					Bukkit.getScheduler().scheduleSyncDelayedTask(DynamicMotd.getPlugin(DynamicMotd.class),
							new Runnable() {
								@Override
								public void run() {
									if (p != null) {
										p.sendMessage("§3A newer version(" + DynamicMotd.getInstance().getNewVersion()
												+ ") of DynamicMotd has been found!");
										p.sendMessage("§3Download it at https://www.spigotmc.org/resources/dynamic-motd.31254/");
									}
								}
							}, 100l);
				}
			}
		}
	}
}
