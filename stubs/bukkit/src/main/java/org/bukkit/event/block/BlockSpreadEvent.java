package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Stand-in for Bukkit's spread event, written for this project: fired before the block spread to
 * takes the source's type.
 */
public class BlockSpreadEvent {
	private final Block block;
	private final Block source;

	public BlockSpreadEvent(Block block, Block source) {
		this.block = block;
		this.source = source;
	}

	public Block getBlock() {
		return block;
	}

	public Block getSource() {
		return source;
	}
}
