// Stand-in for the Bukkit API: what the server list shows to the address that pinged.
package org.bukkit.event.server;

import java.net.InetAddress;

import org.bukkit.event.Event;
import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent extends Event {
	private final InetAddress address;
	private final int numPlayers;
	private String motd;
	private int maxPlayers;
	private CachedServerIcon icon;

	public ServerListPingEvent(InetAddress address, String motd, int numPlayers, int maxPlayers) {
		this.address = address;
		this.motd = motd;
		this.numPlayers = numPlayers;
		this.maxPlayers = maxPlayers;
	}

	public InetAddress getAddress() {
		return address;
	}

	public String getMotd() {
		return motd;
	}

	public void setMotd(String motd) {
		this.motd = motd;
	}

	public int getNumPlayers() {
		return numPlayers;
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}

	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public CachedServerIcon getServerIcon() {
		return icon;
	}

	/**
	 * Any icon is stored unchecked; Bukkit throws for an icon the server did not make.
	 */
	public void setServerIcon(CachedServerIcon icon) {
		this.icon = icon;
	}
}
