package org.bukkit;

/**
 * Stand-in for Bukkit's chat colours, written for this project: each prints as the section sign
 * and its colour code, as a server sends it.
 */
public enum ChatColor {
	AQUA('b'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
