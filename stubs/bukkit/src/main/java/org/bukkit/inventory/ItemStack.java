package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Stand-in for Bukkit's item stack, written for this project: a type and an amount.
 */
public class ItemStack {
	private final Material type;
	private final int amount;

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	public int getAmount() {
		return amount;
	}

	@Override
	public String toString() {
		return amount + " " + type;
	}
}
