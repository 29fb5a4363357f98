/*
 * Handles /gift: a player sender naming exactly one player has the item stack in hand added to
 * that online player's inventory, the hand emptied, and both players told the amount and type
 * given.
 */
package com.gmail.mikeundead;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /gift <player>: the item stack in the sender's hand goes into the named online player's
 * inventory. Compiled into parts 001, 002 and 004.
 */
public class GiftCommand implements CommandExecutor {
	private SimpleGifts simpleGifts;

	public GiftCommand(SimpleGifts simpleGifts) {
		this.simpleGifts = simpleGifts;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED + "this command can only be run by a player");
			return true;
		}
		if (args.length != 1) {
			// Returning false makes Bukkit send the command's usage, seen in the test as /gift
			// <player>.
			return false;
		}
		Player player = (Player) sender;
		// getPlayer searches online players only, so null means no online player matches the name.
		Player otherPlayer = simpleGifts.getServer().getPlayer(args[0]);
		if (otherPlayer == null) {
			sender.sendMessage(ChatColor.RED + "The player is not online.");
			return true;
		}
		ItemStack gift = player.getItemInHand();
		if (gift == null) {
			sender.sendMessage(ChatColor.RED + "You have nothing in your hand.");
			return true;
		}
		otherPlayer.getInventory().addItem(gift);
		player.setItemInHand(null);
		sender.sendMessage(ChatColor.GREEN + "You gave " + gift.getAmount() + " " + gift.getType() + " to " + otherPlayer.getName() + ".");
		otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " gave you " + gift.getAmount() + " " + gift.getType() + ".");
		return true;
	}
}
