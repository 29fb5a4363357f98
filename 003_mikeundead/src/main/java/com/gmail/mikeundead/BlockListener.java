/*
 * Makes mycelium spread contagious: when a mycelium block spreads, the blocks in each BlockFace
 * direction from the spread target are looked up in ConfigHandler, and those whose material is
 * listed as infectable become mycelium too.
 */
package com.gmail.mikeundead;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockSpreadEvent;

public class BlockListener implements Listener {
    private final ConfigHandler configHandler;

    public BlockListener(ConfigHandler configHandler) {
        this.configHandler = configHandler;
    }

    @EventHandler
    public void onBlockSpread(BlockSpreadEvent event) {
        // Spreads from any other source material are ignored, so grass spreading never infects
        // anything.
        if (event.getSource().getType() != Material.MYCELIUM) {
            return;
        }
        // Each neighbour of the block spread to whose type is infectable turns to mycelium too.
        for (BlockFace face : BlockFace.values()) {
            Block neighbour = event.getBlock().getRelative(face);
            if (configHandler.isInfectable(neighbour.getType())) {
                neighbour.setType(Material.MYCELIUM);
            }
        }
    }
}
