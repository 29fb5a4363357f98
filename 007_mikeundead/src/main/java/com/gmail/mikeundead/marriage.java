/*
 * Runs a marriage plugin for a Bukkit server, where players pair up by command and can then
 * teleport to each other or annul the pairing. onEnable creates or loads config.yml, reads MySQL
 * settings from it and makes sure a couples table exists. onCommand routes every /marry subcommand
 * to a handler. Couples are kept in config.yml under Couples.Couple as "name.partner" strings, one
 * entry for each direction. A single pending request is held in two shared fields that the
 * request, accept and deny handlers set and clear.
 */
package com.gmail.mikeundead;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class marriage extends JavaPlugin
{
	// Define Config Files
	File configFile;

	FileConfiguration config;

	Logger log;

	/**
	 * Only one pending request exists at a time; a new request overwrites both fields, replacing
	 * any earlier request that is still unanswered.
	 */
	Player plThatGetMarryReq = null;
	Player plThatSendMarryReq = null;

	// Variables
	String dbUser;
	String dbPass;
	String dbHost;
	String dbPort;
	String dbName;
	/**
	 * At field initialization every part is still null, so onEnable rebuilds this string after
	 * reading the config.
	 */
	String dbUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName;

	public void onEnable()
	{
		// The file must be set before firstRun, because firstRun checks whether it exists.
		configFile = new File(getDataFolder(), "config.yml"); 
		this.log = this.getLogger();
		log.info("Marriage has been enabled!");
		try { firstRun(); } catch (Exception e) { e.printStackTrace(); }
		// The config is replaced with a fresh object and reloaded from disk, so the Database
		// values read below come from the saved file.
		config = new YamlConfiguration();
		loadYamls();

		try
		{
			dbUser = config.getString("Database.Username");
	        dbPass = config.getString("Database.Password");
	        dbHost = config.getString("Database.Hostname");
	        dbPort = config.getString("Database.Port");
	        dbName = config.getString("Database.Name");
	        dbUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName;
	        firstDBStart();
		}
    	catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only creates the table if it is absent; the couples themselves are read and written through
	 * config.yml, not this table.
	 */
	public void firstDBStart() throws SQLException
	{
    	Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
    	PreparedStatement createTableStatement = conn.prepareStatement("CREATE TABLE IF NOT EXISTS `marriage_couples` (`id` INTEGER not NULL, `playerA` VARCHAR(50), `playerB` VARCHAR(50), PRIMARY KEY (id))");
    	createTableStatement.executeUpdate();
    	createTableStatement.close();
    	conn.close();
	}

	public void onDisable()
	{
		saveYamls();
		log.info("Marriage has been disabled.");
	}

	/**
	 * Called after every change to the couples list and again on disable, so config.yml holds the
	 * current pairings.
	 */
	public void saveYamls()
	{
		try {config.save(configFile);}catch(IOException e) {e.printStackTrace();}
	}

	public void loadYamls() {
		try {config.load(configFile);}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * When config.yml is missing, the bundled resource is copied first, then overwritten by
	 * saveYamls with the default Database values set below.
	 */
	private void firstRun() throws Exception { if (!configFile.exists()) { 
		configFile.getParentFile().mkdirs();
		copy(getResource("config.yml"), configFile); 

		config = new YamlConfiguration();
		config.options().header("Enter your MySQL Database data");
		config.set("Database.Username", "root");
		config.set("Database.Password", "root");
		config.set("Database.Hostname", "localhost");
		config.set("Database.Port", "3306");
		config.set("Database.Name", "Minecraft");
		saveYamls();
	}
	}

	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1, then closes both streams; errors are
	 * only printed.
	 */
	private void copy(InputStream in, File file) {try {OutputStream out = new FileOutputStream(file); byte[] buf = new byte[1024]; int len; while ((len=in.read(buf))>0) { out.write(buf,0,len); } out.close(); in.close(); 
	} catch (Exception e) { e.printStackTrace(); } }


	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		Player player = null;

		if (sender instanceof Player)
		{
			player = (Player) sender;
		}

		if (cmd.getName().equalsIgnoreCase("marry"))
		{
			// One or two arguments are accepted; none shows the help text.
			if (args.length > 2)
			{
				sender.sendMessage(ChatColor.RED + "Too many arguments!");
				return true;
			}
			if (args.length == 0)
			{
				sender.sendMessage("/marry accept - Accept a Marriage");
				sender.sendMessage("/marry deny - Deny a Marriage");
				sender.sendMessage("/marry annul - Annuls a Marriage");
				sender.sendMessage("/marry tp - Teleport to Married");
				sender.sendMessage("/marry tphere - Teleport Married to you");
				return true;
			}
			else if (player == null)
			{
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			else
			{
				// Subcommand words are checked before args[0] is treated as a player name, so a
				// player called "accept" can never be asked.
				Player otherPlayer = Bukkit.getServer().getPlayer(args[0]);
				if (args[0].equalsIgnoreCase("accept"))
				{
					return HandleMarryAccept(sender);
				}
				else if (args[0].equalsIgnoreCase("deny"))
				{
					return HandleMarryDeny(sender);
				}
				else if (args[0].equalsIgnoreCase("tp"))
				{
					return HandleMarryTP(sender);
				}
				else if (args[0].equalsIgnoreCase("tphere"))
				{
					return HandleMarryTPHere(sender);
				}
				else if (args[0].equalsIgnoreCase("annul"))
				{
					return HandleMarryAnnul(sender);
				}
				// An unknown or offline target falls through to return true with no message.
				if (otherPlayer != null && otherPlayer.isOnline())
				{
					return HandleMarryRequest(player, otherPlayer, sender, args);
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the second half of the first entry whose first half matches the sender exactly; for
	 * "Alex.Sam", sender Alex gets "Sam". Because accept stores both orders, either partner finds
	 * the other.
	 */
	public String GetPartner(CommandSender sender)
	{
		for (String coup : config.getStringList("Couples.Couple"))
		{
			String[] split = coup.split("\\.");
			if (split.length > 1 && sender.getName().equals(split[0]))
			{
				return split[1];
			}
		}
		return null;
	}

	/**
	 * Sends the sender a message whenever it returns null, so callers only need to check the
	 * result.
	 */
	public Player GetOnlinePartner(CommandSender sender)
	{
		String partner = GetPartner(sender);
		if (partner == null)
		{
			sender.sendMessage(ChatColor.RED + "You are not Married.");
			return null;
		}
		Player otherPlayer = Bukkit.getServer().getPlayer(partner);
		if (otherPlayer == null)
		{
			sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
		}
		return otherPlayer;
	}

	public boolean HandleMarryTPHere(CommandSender sender)
	{
		Player otherPlayer = GetOnlinePartner(sender);
		if (otherPlayer != null)
		{
			sender.sendMessage(ChatColor.GREEN + "Teleporting " + otherPlayer.getName() + " to you...");
			// The cast relies on onCommand having already turned away non-player senders.
			otherPlayer.teleport((Player) sender);
		}
		return true;
	}

	public boolean HandleMarryTP(CommandSender sender)
	{
		Player otherPlayer = GetOnlinePartner(sender);
		if (otherPlayer != null)
		{
			sender.sendMessage(ChatColor.GREEN + "Teleporting to " + otherPlayer.getName() + "...");
			((Player) sender).teleport(otherPlayer);
		}
		return true;
	}

	public boolean HandleMarryAnnul(CommandSender sender)
	{
		String partner = GetPartner(sender);
		if (partner == null)
		{
			sender.sendMessage(ChatColor.RED + "You are not Married.");
			return true;
		}
		List<String> couples = config.getStringList("Couples.Couple");
		// Both orderings are removed, mirroring the two entries added by accept; List.remove drops
		// only the first match of each.
		couples.remove(sender.getName() + "." + partner);
		couples.remove(partner + "." + sender.getName());
		config.set("Couples.Couple", couples);
		saveYamls();
		Player otherPlayer = Bukkit.getServer().getPlayer(partner);
		if (otherPlayer != null)
		{
			otherPlayer.sendMessage(ChatColor.GREEN + sender.getName() + " annuled the marriage.");
		}
		sender.sendMessage(ChatColor.GREEN + "You are now Single!");
		return true;
	}

	public boolean HandleMarryRequest(Player player, Player otherPlayer,
			CommandSender sender, String[] args)
	{
		plThatSendMarryReq = player;
		plThatGetMarryReq = Bukkit.getServer().getPlayer(args[0]);
		
		List<String> couples = config.getStringList("Couples.Couple");
		
		for (String coup : couples)
		{
			String[] split = coup.split("\\.");
			
			// The sender is checked on both halves of an entry and the target on the first half;
			// since each couple is stored in both orders, that covers either partner.
			if (plThatSendMarryReq.getName().equals(split[0]) || (split.length > 1 && plThatSendMarryReq.getName().equals(split[1])) || plThatGetMarryReq.getName().equals(split[0]))
			{
				// A refusal also clears the pending fields, dropping any earlier request.
				plThatGetMarryReq = null;
				plThatSendMarryReq = null;
				sender.sendMessage(ChatColor.RED + "You are already Married! Type /marry annul to revoke your Marriage.");
				return true;
			}
		}
		
		otherPlayer.sendMessage(player.getName()
				+ " wants to marry you. Type /marry accept or /marry deny.");
		return true;
	}

	public boolean HandleMarryAccept(CommandSender sender)
	{
		// No pending request to the sender
		if (plThatSendMarryReq == null || plThatGetMarryReq == null || !sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName()))
		{
			return true;
		}
		plThatSendMarryReq.sendMessage(plThatGetMarryReq.getName() + " accepted your marriage!");
		List<String> couples = config.getStringList("Couples.Couple");
		couples.add(plThatSendMarryReq.getName() + "." + plThatGetMarryReq.getName());
		// Adding the reverse entry lets GetPartner and the request check find the couple from
		// either name.
		couples.add(plThatGetMarryReq.getName() + "." + plThatSendMarryReq.getName());
		config.set("Couples.Couple", couples);
		
		saveYamls();
		
		plThatSendMarryReq = null;
		plThatGetMarryReq = null;
			
		return true;
	}

	public boolean HandleMarryDeny(CommandSender sender)
	{
		// No pending request to the sender
		if (plThatSendMarryReq == null || plThatGetMarryReq == null || !sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName()))
		{
			return true;
		}
		plThatSendMarryReq.sendMessage(plThatGetMarryReq.getName() + " denied your marriage!");
		plThatSendMarryReq = null;
		plThatGetMarryReq = null;
		return true;
	}
}
