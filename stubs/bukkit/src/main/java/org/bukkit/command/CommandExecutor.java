package org.bukkit.command;

/**
 * Stand-in for Bukkit's command executor, written for this project. Returning false makes the
 * server send the command's usage.
 */
public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
