/*
 * Shows a joining player a picture drawn with characters, with configured text lines beside it,
 * after a delay set in config. The join handler reads the settings, stores delay and height in
 * fields, then schedules one synchronous task that loads an image, fills in placeholders and hands
 * image, height, character and lines to ImageMessage. join-image-type picks the source: FIRST
 * takes the first file listed in join-images, RANDOM picks any file there, and PLAYER_HEAD looks
 * in player-heads for a PNG named after the player. Failures return early, and their warnings are
 * logged only when silent-mode is off.
 */
package me.zalsaren.dynamicmotd.listeners;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import me.zalsaren.dynamicmotd.DynamicMotd;
import me.zalsaren.dynamicmotd.util.ImageChar;
import me.zalsaren.dynamicmotd.util.ImageMessage;
import me.zalsaren.dynamicmotd.util.Util;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinImageMessage implements Listener {
	
	/**
	 * Written by the join handler and read later by the scheduled task; delay is in seconds, and
	 * imageHeight both goes to ImageMessage as its height and caps how many message lines are
	 * allowed.
	 */
	private int delay, imageHeight;
	private Player player;
	private File[] images;
	private BufferedImage imageToSend;
	private String imageChar;
	private List<String> joinMessage;
	
	Util u = Util.getInstance();
	
	/**
	 * Position in the listed files chosen by the RANDOM branch.
	 */
	private int index;
	
	/**
	 * Runs on each join; the three type branches repeat the same steps and differ only in where
	 * the image comes from.
	 */
	@EventHandler
	public void joinImageMessage(PlayerJoinEvent e) {
		// Both plugin-enabled and join-image must be true, otherwise the handler returns without
		// scheduling anything.
		if (DynamicMotd.getInstance().getConfig().getBoolean("plugin-enabled")) {
			if (DynamicMotd.getInstance().getConfig().getBoolean("join-image")) {
				// IMAGE TYPE
				if (DynamicMotd.getInstance().getConfig().get("join-image-type") != null) {
					// The type is compared ignoring case, so "first" or "First" also selects this
					// branch; a missing join-image-type key skips every branch silently.
					if (DynamicMotd.getInstance().getConfig().getString("join-image-type").equalsIgnoreCase("FIRST")) {
						if (DynamicMotd.getInstance().getConfig().get("join-image-delay") != null) {
							// A missing or negative join-image-delay means nothing is scheduled
							// and nothing is logged.
							if (DynamicMotd.getInstance().getConfig().getInt("join-image-delay") >= 0) {
								// JOIN DELAY
								try {
									delay = DynamicMotd.getInstance().getConfig().getInt("join-image-delay");
								} catch (NumberFormatException ex) {
									if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
										ex.printStackTrace();
										DynamicMotd.getInstance().getLogger().warning("The delay in join-image-delay is not a valid number!");
									}
									return;
								}
								try {
									imageHeight = DynamicMotd.getInstance().getConfig().getInt("join-image-height");
								} catch (NumberFormatException ex) {
									if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
										ex.printStackTrace();
										DynamicMotd.getInstance().getLogger().warning("The value in join-image-height is not a valid number!");
									}
									return;
								}
								// PLAYER
								player = Bukkit.getPlayer(e.getPlayer().getName());
								// The delay is given to the scheduler in ticks at 20 per second,
								// so a join-image-delay of 3 waits 60 ticks, about three seconds
								// on a server running at full speed.
								Bukkit.getScheduler().scheduleSyncDelayedTask(DynamicMotd.getPlugin(DynamicMotd.class), new Runnable() {
									public void run() {
										// The task does its work only if the name lookup made at
										// join time found an online player.
										if (player != null) {
											File imagesFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/join-images");
											if (imagesFolder.isDirectory()) {
												// IMAGES
												images = imagesFolder.listFiles();
												// An empty join-images folder leads to the warning
												// below instead of an image.
												if (images != null && images.length >= 1) {
													try {
														// ImageIO.read returns null for a file no installed
														// reader can decode, so requireNonNull turns that
														// into an exception and the catch reports it like
														// any read error; which file is first depends on
														// listFiles, whose order the JDK does not guarantee.
														imageToSend = Objects.requireNonNull(ImageIO.read(images[0]), "not an image");
													} catch (Exception ex) {
														if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
															ex.printStackTrace();
															DynamicMotd.getInstance().getLogger().warning("Could not read image " + images[0].getName());
														}
														return;
													}
													// OBJECTS
													joinMessage = DynamicMotd.getInstance().getConfig().getStringList("join-image-message");
													// The message needs between 1 and imageHeight lines:
													// with a height of 8, nine lines log the warning
													// below, and an empty list matches neither branch,
													// so nothing is sent and nothing is logged.
													if (!joinMessage.isEmpty() && joinMessage.size() <= imageHeight) {
														for (int i = 0; i <= joinMessage.size() - 1; i++) {
															String msg = joinMessage.get(i);
															// VARIABLES
															if (msg.contains("%player%")) {
																// Every %player% in the line is replaced by the
																// joining player's name and the result is
																// colour-translated.
																String newMsg = msg.replaceAll("%player%", e.getPlayer().getName());
																String finalMsg = ChatColor.translateAlternateColorCodes('&', newMsg);
																joinMessage.set(i, finalMsg);
															}
															// This test looks at the original line but replaces
															// inside the already updated one, so a line holding
															// both placeholders gets both: "%player% makes
															// %online-players%" becomes "Steve makes 5" with
															// five players online.
															if (msg.contains("%online-players%")) {
																String newMsg = joinMessage.get(i).replaceAll("%online-players%", String.valueOf(Bukkit.getServer().getOnlinePlayers().size()));
																String finalMsg = ChatColor.translateAlternateColorCodes('&', newMsg);
																joinMessage.set(i, finalMsg);
															}
															// This last pass translates & codes in lines that
															// had neither placeholder; lines already translated
															// hold no & codes left to change.
															String finalMsg = ChatColor.translateAlternateColorCodes('&', joinMessage.get(i));
															joinMessage.set(i, finalMsg);
														}
														// MAKE IMAGE MESSAGE
														imageChar = DynamicMotd.getInstance().getConfig().getString("join-image-char").toUpperCase();
														// Every line goes beside its row of the image.
														new ImageMessage(imageToSend, imageHeight, ImageChar.valueOf(imageChar).getChar()).appendText(joinMessage.toArray(new String[0])).sendToPlayer(e.getPlayer());
													} else if (!joinMessage.isEmpty()) {
														// Too many lines stops the send for this join; the
														// message is not cut down to fit.
														if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
															DynamicMotd.getInstance().getLogger().warning("The join message cannot have more than " + imageHeight + " lines!!");
														}
														return;
													}
												} else {
													// Reached when listFiles finds no entries or returns
													// null.
													if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
														DynamicMotd.getInstance().getLogger().warning("Join image message is enabled but there are no images in the folder!!");
													}
													return;
												}
											}
										}
									}
								}, delay * 20);
							}
						}
					} else if (DynamicMotd.getInstance().getConfig().getString("join-image-type").equalsIgnoreCase("RANDOM")) {
						if (DynamicMotd.getInstance().getConfig().get("join-image-delay") != null) {
							if (DynamicMotd.getInstance().getConfig().getInt("join-image-delay") >= 0) {
								// JOIN DELAY
								try {
									delay = DynamicMotd.getInstance().getConfig().getInt("join-image-delay");
								} catch (NumberFormatException ex) {
									if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
										ex.printStackTrace();
										DynamicMotd.getInstance().getLogger().warning("The delay in join-image-delay is not a valid number!");
									}
									return;
								}
								try {
									imageHeight = DynamicMotd.getInstance().getConfig().getInt("join-image-height");
								} catch (NumberFormatException ex) {
									if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
										ex.printStackTrace();
										DynamicMotd.getInstance().getLogger().warning("The value in join-image-height is not a valid number!");
									}
									return;
								}
								// PLAYER
								player = Bukkit.getPlayer(e.getPlayer().getName());
								Bukkit.getScheduler().scheduleSyncDelayedTask(DynamicMotd.getPlugin(DynamicMotd.class), new Runnable() {
									public void run() {
										if (player != null) {
											File imagesFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/join-images");
											if (imagesFolder.isDirectory()) {
												// IMAGES
												File[] images = imagesFolder.listFiles();
												if (images != null && images.length >= 1) {
													// With one file the index is 0; with more than one,
													// u.randInt picks a position from 1 to length, and
													// the index is one below it.
													if (images.length > 1) {
														// With 4 files a pick of 4 gives index 3, the last
														// file, and a pick of 1 gives index 0.
														index = u.randInt(1, images.length) - 1;
													} else {
														index = 0;
													}
													// The path is rebuilt from the data folder and the
													// file name, which names the same file as
													// images[index].
													File joinImage = new File(DynamicMotd.getInstance().getDataFolder() + "/join-images/" + images[index].getName());
													try {
														imageToSend = Objects.requireNonNull(ImageIO.read(joinImage), "not an image");
													} catch (Exception ex) {
														if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
															// Unlike the FIRST branch, this read failure logs
															// only the warning and prints no stack trace.
															DynamicMotd.getInstance().getLogger().warning("Could not read image " + images[index].getName());
														}
														return;
													}
													// OBJECTS
													joinMessage = DynamicMotd.getInstance().getConfig().getStringList("join-image-message");
													if (!joinMessage.isEmpty() && joinMessage.size() <= imageHeight) {
														for (int i = 0; i <= joinMessage.size() - 1; i++) {
															String msg = joinMessage.get(i);
															// VARIABLES
															if (msg.contains("%player%")) {
																String newMsg = msg.replaceAll("%player%", e.getPlayer().getName());
																String finalMsg = ChatColor.translateAlternateColorCodes('&', newMsg);
																joinMessage.set(i, finalMsg);
															}
															if (msg.contains("%online-players%")) {
																String newMsg = joinMessage.get(i).replaceAll("%online-players%", String.valueOf(Bukkit.getServer().getOnlinePlayers().size()));
																String finalMsg = ChatColor.translateAlternateColorCodes('&', newMsg);
																joinMessage.set(i, finalMsg);
															}
															String finalMsg = ChatColor.translateAlternateColorCodes('&', joinMessage.get(i));
															joinMessage.set(i, finalMsg);
														}
														// MAKE IMAGE MESSAGE
														imageChar = DynamicMotd.getInstance().getConfig().getString("join-image-char").toUpperCase();
														// ImageChar.valueOf matches constant names exactly,
														// so the upper-cased join-image-char must equal one
														// of ImageChar's constant names.
														new ImageMessage(imageToSend, imageHeight, ImageChar.valueOf(imageChar).getChar()).appendText(joinMessage.toArray(new String[0])).sendToPlayer(e.getPlayer());
													} else if (!joinMessage.isEmpty()) {
														if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
															DynamicMotd.getInstance().getLogger().warning("The join message cannot have more than " + imageHeight + " lines!!");
														}
														return;
													}
												} else {
													if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
														DynamicMotd.getInstance().getLogger().warning("Join image message is enabled but there are no images in the folder!!");
													}
													return;
												}
											}
										}
									}
								}, delay * 20);
							}
						}
					} else if (DynamicMotd.getInstance().getConfig().getString("join-image-type").equalsIgnoreCase("PLAYER_HEAD")) {
						if (DynamicMotd.getInstance().getConfig().get("join-image-delay") != null) {
							if (DynamicMotd.getInstance().getConfig().getInt("join-image-delay") >= 0) {
								// JOIN DELAY
								try {
									delay = DynamicMotd.getInstance().getConfig().getInt("join-image-delay");
								} catch (NumberFormatException ex) {
									if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
										ex.printStackTrace();
										DynamicMotd.getInstance().getLogger().warning("The delay in join-image-delay is not a valid number!");
									}
									return;
								}
								try {
									imageHeight = DynamicMotd.getInstance().getConfig().getInt("join-image-height");
								} catch (NumberFormatException ex) {
									if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
										ex.printStackTrace();
										DynamicMotd.getInstance().getLogger().warning("The value in join-image-height is not a valid number!");
									}
									return;
								}
								// PLAYER
								player = Bukkit.getPlayer(e.getPlayer().getName());
								Bukkit.getScheduler().scheduleSyncDelayedTask(DynamicMotd.getPlugin(DynamicMotd.class), new Runnable() {
									public void run() {
										if (player != null) {
											File imagesFolder = new File(DynamicMotd.getInstance().getDataFolder() + "/player-heads");
											if (imagesFolder.isDirectory()) {
												if (imagesFolder != null) {
													for (File head : imagesFolder.listFiles()) {
														// Head files are matched ignoring case, so a player
														// named Steve matches steve.png; files with other
														// names are skipped.
														if (head.getName().equalsIgnoreCase(e.getPlayer().getName() + ".png")) {
															BufferedImage headImage;
															try {
																headImage = Objects.requireNonNull(ImageIO.read(head), "not an image");
															} catch (Exception ex) {
																if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
																	DynamicMotd.getInstance().getLogger().warning("Could not read image " + head.getName());
																}
																return;
															}
															// OBJECTS
															joinMessage = DynamicMotd.getInstance().getConfig().getStringList("join-image-message");
															if (!joinMessage.isEmpty() && joinMessage.size() <= imageHeight) {
																for (int i = 0; i <= joinMessage.size() - 1; i++) {
																	String msg = joinMessage.get(i);
																	// VARIABLES
																	if (msg.contains("%player%")) {
																		String newMsg = msg.replaceAll("%player%", e.getPlayer().getName());
																		String finalMsg = ChatColor.translateAlternateColorCodes('&', newMsg);
																		joinMessage.set(i, finalMsg);
																	}
																	if (msg.contains("%online-players%")) {
																		String newMsg = joinMessage.get(i).replaceAll("%online-players%", String.valueOf(Bukkit.getServer().getOnlinePlayers().size()));
																		String finalMsg = ChatColor.translateAlternateColorCodes('&', newMsg);
																		joinMessage.set(i, finalMsg);
																	}
																	String finalMsg = ChatColor.translateAlternateColorCodes('&', joinMessage.get(i));
																	joinMessage.set(i, finalMsg);
																}
																// MAKE IMAGE MESSAGE
																imageChar = DynamicMotd.getInstance().getConfig().getString("join-image-char").toUpperCase();
																new ImageMessage(headImage, imageHeight, ImageChar.valueOf(imageChar).getChar()).appendText(joinMessage.toArray(new String[0])).sendToPlayer(e.getPlayer());
																// Returning after the first match sends a single
																// image; if no file matches the name, the loop ends
																// with nothing sent and no warning.
																return;
															} else if (!joinMessage.isEmpty()) {
																if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
																	DynamicMotd.getInstance().getLogger().warning("The join message cannot have more than " + imageHeight + " lines!!");
																}
																return;
															}
														}
													}
												}
											}
										}
									}
								}, delay * 20);
							}
						}
					} else if (!DynamicMotd.getInstance().getConfig().getString("join-image-type").equalsIgnoreCase("FIRST") && !DynamicMotd.getInstance().getConfig().getString("join-image-type").equalsIgnoreCase("RANDOM") && !DynamicMotd.getInstance().getConfig().getString("join-image-type").equalsIgnoreCase("PLAYER_HEAD")) {
						// Any other type, such as "LAST", logs that it is not a valid image type
						// unless silent-mode is on.
						if (!DynamicMotd.getInstance().getConfig().getBoolean("silent-mode")) {
							DynamicMotd.getInstance().getLogger().warning(DynamicMotd.getInstance().getConfig().getString("join-image-type") + " is not a valid image type!");
						}
						return;
					}
				}
			} else {
				// join-image is off, so no image is sent for this join.
				return;
			}
		} else {
			// plugin-enabled is off, which turns off this listener entirely.
			return;
		}
		
	}
	
}
