package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for Bukkit's player, written for this project: what it is told and where it goes are
 * printed on the server's console.
 */
public class Player implements CommandSender {
	private final String name;
	private final Server server;
	private final PlayerInventory inventory = new PlayerInventory();
	private ItemStack itemInHand;

	public Player(String name, Server server) {
		this.name = name;
		this.server = server;
	}

	@Override
	public String getName() {
		return name;
	}

	public boolean isOnline() {
		return server.getPlayer(name) == this;
	}

	@Override
	public void sendMessage(String message) {
		if (isOnline()) {
			server.print("[" + name + "] " + message);
		}
	}

	public boolean teleport(Player destination) {
		server.print(name + " teleported to " + destination.getName());
		return true;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	/** What the player holds, or null for an empty hand. */
	public ItemStack getItemInHand() {
		return itemInHand;
	}

	public void setItemInHand(ItemStack item) {
		itemInHand = item;
	}
}
