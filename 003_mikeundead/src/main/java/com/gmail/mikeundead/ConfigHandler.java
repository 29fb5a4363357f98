/*
 * Loads the infectable block names from config.yml in the plugin's data folder, copying the
 * bundled resource there first when the file is absent, and answers whether a Material is
 * infectable by looking its enum name up in that list.
 */
package com.gmail.mikeundead;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigHandler {
    private final List<String> infectableBlocks;

    public ConfigHandler(MyceliumPlague plugin) {
        // On first start the shipped config.yml is saved into the plugin's folder.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        FileConfiguration config = new YamlConfiguration();
        try {
            if (!configFile.exists()) {
                configFile.getParentFile().mkdirs();
                Files.copy(plugin.getResource("config.yml"), configFile.toPath());
            }
            config.load(configFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not read config.yml: " + e.getMessage());
        }
        infectableBlocks = config.getStringList("InfectableBlocks");
    }

    /**
     * Matching is by exact enum name, so the entry "DIRT" matches Material.DIRT but "dirt" matches
     * nothing.
     */
    public boolean isInfectable(Material type) {
        return infectableBlocks.contains(type.name());
    }
}
