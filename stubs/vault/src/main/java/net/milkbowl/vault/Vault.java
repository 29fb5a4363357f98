package net.milkbowl.vault;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the plugin Vault, written for this project: it registers itself as the economy
 * and the permission provider. Balances are kept in plugins/Vault/balances.yml (name: amount;
 * none is 0) and permission nodes in plugins/Vault/permissions.yml (name: list of nodes).
 */
public class Vault extends JavaPlugin implements Economy, Permission {
	@Override
	public void onEnable() {
		getServer().getServicesManager().register(Economy.class, this);
		getServer().getServicesManager().register(Permission.class, this);
	}

	@Override
	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		FileConfiguration balances = load("balances.yml");
		double balance = balances.getDouble(playerName);
		if (amount < 0 || amount > balance) {
			return new EconomyResponse(0, balance, false);
		}
		balances.set(playerName, balance - amount);
		try {
			getDataFolder().mkdirs();
			balances.save(new File(getDataFolder(), "balances.yml"));
		} catch (IOException e) {
			return new EconomyResponse(0, balance, false);
		}
		return new EconomyResponse(amount, balance - amount, true);
	}

	@Override
	public String format(double amount) {
		return String.format(Locale.ROOT, "%.2f", amount);
	}

	@Override
	public boolean has(CommandSender sender, String permission) {
		return load("permissions.yml").getStringList(sender.getName()).contains(permission);
	}

	private FileConfiguration load(String name) {
		FileConfiguration config = new YamlConfiguration();
		try {
			config.load(new File(getDataFolder(), name));
		} catch (IOException e) {
			// no file yet: nothing is held
		}
		return config;
	}
}
