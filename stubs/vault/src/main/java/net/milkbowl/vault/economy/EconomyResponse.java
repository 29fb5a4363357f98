package net.milkbowl.vault.economy;

/**
 * Stand-in for Vault's economy answer, written for this project: the amount moved, the balance
 * after it, and whether it went through.
 */
public class EconomyResponse {
	public final double amount;
	public final double balance;
	private final boolean success;

	public EconomyResponse(double amount, double balance, boolean success) {
		this.amount = amount;
		this.balance = balance;
		this.success = success;
	}

	public boolean transactionSuccess() {
		return success;
	}
}
