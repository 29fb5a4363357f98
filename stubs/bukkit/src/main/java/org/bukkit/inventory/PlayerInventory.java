package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Bukkit's player inventory, written for this project: stacks of one type are put
 * together, with no limit on their size.
 */
public class PlayerInventory {
	private final List<ItemStack> items = new ArrayList<>();

	public void addItem(ItemStack... stacks) {
		for (ItemStack stack : stacks) {
			int amount = stack.getAmount();
			for (int i = items.size() - 1; i >= 0; i--) {
				if (items.get(i).getType() == stack.getType()) {
					amount += items.remove(i).getAmount();
				}
			}
			items.add(new ItemStack(stack.getType(), amount));
		}
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
