// Stand-in for the Bukkit API: an icon that the server has loaded, named by its file.
package org.bukkit.util;

public interface CachedServerIcon {
	String getName();
}
