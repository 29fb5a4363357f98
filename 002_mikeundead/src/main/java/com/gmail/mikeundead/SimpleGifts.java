package com.gmail.mikeundead;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class SimpleGifts extends JavaPlugin {
	public Logger log;
	private GiftCommand giftCommand;
	private UpdatePlugin update;

	@Override
	public void onEnable() {
		// The update check logs through this logger, so it has to be set first
		log = getLogger();

		// Runs synchronously before the command is registered, so enabling waits until the
		// download finishes or fails.
		update = new UpdatePlugin(this);
		update.CheckForUpdate();

		giftCommand = new GiftCommand(this);
		getCommand("gift").setExecutor(giftCommand);

		log.info("Simple Gifts has been enabled!");
	}

	@Override
	public void onDisable() {
		log.info("Simple Gifts has been disabled.");
	}
}
