package org.bukkit.plugin;

/**
 * Stand-in for Bukkit's plugin, written for this project.
 */
public interface Plugin {
	String getName();
}
