/*
 * Bukkit plugin entry point that, on enable, hands the gift command to a GiftCommand built with
 * this plugin and logs enable and disable.
 */
package com.gmail.mikeundead;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class SimpleGifts extends JavaPlugin {
	
	Logger log;
	GiftCommand commandExecutor;
	
	@Override
	public void onEnable() {
		commandExecutor = new GiftCommand(this);
		getCommand("gift").setExecutor(commandExecutor);
		log = this.getLogger();
		log.info("Simple Gifts has been enabled!");
	}
	@Override
	public void onDisable() {
		// Uses the logger set in onEnable, so this relies on onEnable having run first.
		log.info("Simple Gifts has been disabled.");
	}
}
