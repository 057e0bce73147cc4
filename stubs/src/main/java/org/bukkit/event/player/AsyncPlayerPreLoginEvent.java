// Stand-in for the Bukkit API: a player about to log in.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import org.bukkit.event.Event;

/**
 * Unlike Bukkit's event, it has no login result, so no handler can refuse the login.
 */
public class AsyncPlayerPreLoginEvent extends Event {
	private final String name;
	private final InetAddress address;
	private final UUID uniqueId;

	public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
		this.name = name;
		this.address = address;
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public InetAddress getAddress() {
		return address;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}
}
