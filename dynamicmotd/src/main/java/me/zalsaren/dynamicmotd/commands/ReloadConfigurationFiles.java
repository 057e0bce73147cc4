/*
 * Handles the dynamicmotd command. With no arguments it lists the subcommands, with reload it
 * rereads config.yml through the plugin and players.yml through the static config object set in
 * onEnable, and any other first argument gets an error naming it. The console and permitted
 * senders get the same behaviour apart from the listing's colours, while senders without
 * permission get the configured no-permission message instead.
 */
package me.zalsaren.dynamicmotd.commands;

import me.zalsaren.dynamicmotd.DynamicMotd;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Handles /dynamicmotd. The console gets the commands without a permission check, while other
 * senders, such as players, need dynamicmotd.use.
 */
public class ReloadConfigurationFiles implements CommandExecutor {

	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("dynamicmotd")) {
			// Any sender that is not the console needs dynamicmotd.use below.
			if (sender instanceof ConsoleCommandSender) {
				if (args.length == 0) {
					sender.sendMessage("Available Commands");
					sender.sendMessage("/dynamicmotd reload");
					return true;
				} else {
					if (args[0].equalsIgnoreCase("reload")) {
						DynamicMotd.getInstance().reloadConfig();
						// players.yml is reread right after config.yml, so both reflect the files
						// on disk when the reply is sent.
						DynamicMotd.getPlayersConfig().reloadConfig();
						sender.sendMessage("§9Reloaded the configuration file!");
						return true;
					} else {
						sender.sendMessage("§cUnkown argument: " + args[0]);
					}
				}
			} else {
				if (sender.hasPermission("dynamicmotd.use")) {
					if (args.length == 0) {
						sender.sendMessage("§8Available Commands");
						sender.sendMessage("§9/dynamicmotd reload");
						return true;
					} else {
						if (args[0].equalsIgnoreCase("reload")) {
							DynamicMotd.getInstance().reloadConfig();
							DynamicMotd.getPlayersConfig().reloadConfig();
							sender.sendMessage("§9Reloaded the configuration file!");
							return true;
						} else {
							sender.sendMessage("§cUnkown argument: " + args[0]);
						}
					}
				} else {
					// Tell the player they have no permission
					String noPerms = DynamicMotd.getInstance().getConfig().getString("no-permission-message");
					// Each %player% becomes the sender's name before & colour codes are
					// translated, so "&cSorry %player%" from sender Steve arrives as "Sorry Steve"
					// with &c turned into a colour code.
					if (noPerms.contains("%player%")) {
						String noPermissionMsg = noPerms.replaceAll("%player%", sender.getName());
						String finalMsg = ChatColor.translateAlternateColorCodes('&', noPermissionMsg);
						sender.sendMessage(finalMsg);
					} else {
						String finalMsg = ChatColor.translateAlternateColorCodes('&', noPerms);
						sender.sendMessage(finalMsg);
					}
				}
			}
		}
		// Every path returns true, including unknown arguments and missing permission, so Bukkit
		// never falls back to printing the command's usage text.
		return true;
	}

}
