package net.milkbowl.vault.economy;

/**
 * Stand-in for Vault's economy service, written for this project.
 */
public interface Economy {
	EconomyResponse withdrawPlayer(String playerName, double amount);

	String format(double amount);
}
