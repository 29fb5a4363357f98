package org.bukkit;

/**
 * Stand-in for Bukkit's item and block types, written for this project: a few of them, for the
 * host's give and set console words.
 */
public enum Material {
	AIR, STONE, GRASS, DIRT, SAND, MYCELIUM, DIAMOND, GOLD_INGOT
}
