package com.gmail.mikeundead;

import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class PvPTitles extends JavaPlugin {
	public Logger log;
	private UpdatePlugin update;

	@Override
	public void onEnable() {
		// The update check logs through this logger, so it has to be set first
		log = getLogger();

		update = new UpdatePlugin(this);
		update.CheckForUpdate();

		log.info("PvPTitles has been enabled!");
	}

	@Override
	public void onDisable() {
		log.info("PvPTitles has been disabled.");
	}
}
