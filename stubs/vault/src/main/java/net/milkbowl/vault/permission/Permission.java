package net.milkbowl.vault.permission;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Vault's permission service, written for this project.
 */
public interface Permission {
	boolean has(CommandSender sender, String permission);
}
