/*
 * Plugin entry point: enabling runs the update check, then routes the gift command to GiftCommand
 * and logs; disabling only logs.
 */
package com.gmail.mikeundead;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class SimpleGifts extends JavaPlugin {
	public Logger log;
	private GiftCommand giftCommand;
	private UpdateMe update;

	public void onEnable() {
		// Set before UpdateMe runs, since it logs through this field.
		log = getLogger();
		// Check for updates.
		update = new UpdateMe(this);
		update.CheckForUpdate();
		
		// Register the gift command.
		giftCommand = new GiftCommand(this);
        getCommand("gift").setExecutor(giftCommand);
        
		log.info("Simple Gifts has been enabled!");
	}
	
	public void onDisable() {
		log.info("Simple Gifts has been disabled.");
	}
	
}
