package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

/**
 * Stand-in for Bukkit's world, written for this project: the type of each block that was set,
 * AIR elsewhere.
 */
public class World {
	private final Map<List<Integer>, Material> types = new HashMap<>();

	public Block getBlockAt(int x, int y, int z) {
		return new Block(this, x, y, z);
	}

	public Material getType(int x, int y, int z) {
		return types.getOrDefault(List.of(x, y, z), Material.AIR);
	}

	public void setType(int x, int y, int z, Material type) {
		types.put(List.of(x, y, z), type);
	}
}
