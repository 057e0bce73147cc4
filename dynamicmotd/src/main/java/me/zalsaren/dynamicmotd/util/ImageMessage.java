package me.zalsaren.dynamicmotd.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * An image drawn in chat: one chat message per row, each pixel one character in the nearest of the
 * 16 chat colours, with a line of text beside each row.
 */
public class ImageMessage {
	
	// Red, green and blue of the chat colours, in the order of ChatColor.values().
	private static final int[] COLOURS = { 0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA,
			0xFFAA00, 0xAAAAAA, 0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };
	
	private final String[] rows;
	
	/**
	 * Scales the image to height rows, its width in proportion. A transparent pixel is left blank.
	 */
	public ImageMessage(BufferedImage image, int height, char imgChar) {
		int width = Math.max(1, Math.round((float) image.getWidth() * height / image.getHeight()));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		rows = new String[height];
		for (int y = 0; y < height; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 0; x < width; x++) {
				int argb = scaled.getRGB(x, y);
				if ((argb >>> 24) < 128) {
					row.append(' ');
				} else {
					row.append(nearestColour(argb)).append(imgChar);
				}
			}
			rows[y] = row.toString();
		}
	}
	
	private static ChatColor nearestColour(int rgb) {
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < COLOURS.length; i++) {
			int r = (rgb >> 16 & 0xFF) - (COLOURS[i] >> 16 & 0xFF);
			int g = (rgb >> 8 & 0xFF) - (COLOURS[i] >> 8 & 0xFF);
			int b = (rgb & 0xFF) - (COLOURS[i] & 0xFF);
			int distance = r * r + g * g + b * b;
			if (distance < bestDistance) {
				best = i;
				bestDistance = distance;
			}
		}
		return ChatColor.values()[best];
	}
	
	// Puts text[i] beside row i. Lines past the last row are dropped.
	public ImageMessage appendText(String... text) {
		for (int i = 0; i < rows.length && i < text.length; i++) {
			rows[i] += " " + text[i];
		}
		return this;
	}
	
	public void sendToPlayer(Player player) {
		for (String row : rows) {
			player.sendMessage(row);
		}
	}
	
}
