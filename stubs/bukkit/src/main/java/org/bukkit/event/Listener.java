package org.bukkit.event;

/**
 * Stand-in for Bukkit's listener, written for this project: its @EventHandler methods get the
 * events they take.
 */
public interface Listener {
}
