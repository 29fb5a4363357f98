package org.bukkit.command;

/**
 * Stand-in for Bukkit's command, written for this project.
 */
public class Command {
	private final String name;

	protected Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
