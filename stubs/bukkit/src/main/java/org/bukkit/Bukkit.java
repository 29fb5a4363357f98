package org.bukkit;

import org.bukkit.entity.Player;

/**
 * Stand-in for Bukkit's static entry point, written for this project: it hands on to the one
 * running Server.
 */
public final class Bukkit {
	static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	public static Player getPlayer(String name) {
		return server.getPlayer(name);
	}
}
