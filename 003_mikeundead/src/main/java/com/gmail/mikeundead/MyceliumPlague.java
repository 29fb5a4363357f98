/*
 * Builds a config handler, hands it to a block listener and registers that listener with Bukkit
 * when the plugin enables.
 */
package com.gmail.mikeundead;

import org.bukkit.plugin.java.JavaPlugin;

public class MyceliumPlague extends JavaPlugin {
    private ConfigHandler configHandler;
    private BlockListener blockListener;

    @Override
    public void onEnable() {
        configHandler = new ConfigHandler(this);
        // The handler must exist first, since the listener is constructed with it.
        blockListener = new BlockListener(configHandler);
        // Without registration, Bukkit never calls the listener's event handlers.
        getServer().getPluginManager().registerEvents(blockListener, this);
        getLogger().info("MyceliumPlague has been enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("MyceliumPlague has been disabled.");
    }
}
