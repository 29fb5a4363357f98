package org.bukkit.command;

/**
 * Stand-in for Bukkit's command sender, written for this project: a player or the console.
 */
public interface CommandSender {
	void sendMessage(String message);

	String getName();
}
