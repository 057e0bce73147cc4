package me.zalsaren.dynamicmotd.util;

/**
 * The characters that join-image-char may name. Each pixel of a join image is drawn as one of them.
 */
public enum ImageChar {
	BLOCK('\u2588'),
	DARK_SHADE('\u2593'),
	MEDIUM_SHADE('\u2592'),
	LIGHT_SHADE('\u2591');
	
	private final char c;
	
	ImageChar(char c) {
		this.c = c;
	}
	
	public char getChar() {
		return c;
	}
	
}
