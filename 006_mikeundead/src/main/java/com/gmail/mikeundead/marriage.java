/*
 * Tracks couples of players for the /marry command: proposals with accept or deny, priest weddings
 * of two other players, divorce, listing, teleport to a partner, and partner notices on join and
 * quit. onEnable writes default config.yml and messages.yml when absent, loads them, sets feature
 * flags and the storage backend, then copies message templates into string fields the handlers
 * read. Couples are rows of a MySQL table or keys of dataStorage.yml mapping each partner to
 * "self;partner", and handlers branch on dbTyp between the two. One pending proposal lives in two
 * shared Player fields. Vault economy and permissions are optional.
 */
package com.gmail.mikeundead;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class marriage extends JavaPlugin implements Listener {

	/**
	 * config.yml on disk and its parsed form; onEnable replaces config with a fresh
	 * YamlConfiguration before loading, and saveYamls writes it back on disable.
	 */
	private File configFile;
	private FileConfiguration config;
	/**
	 * dataStorage.yml and its parsed form; both stay null unless Database.Typ is FlatFiles.
	 * Flat-file handlers read flatfileconfig and, when they change a couple, call saveFlatFile.
	 */
	private File flatfile;
	private FileConfiguration flatfileconfig;
	/**
	 * messages.yml, the source of the chat templates that localization copies into the String
	 * fields.
	 */
	private File messageFile;
	private FileConfiguration messageConfig;
	/**
	 * Vault providers; perms is used only while permissionsIsValid is true, and econ only while
	 * economyIsValid is true.
	 */
	private Permission perms = null;
	private Economy econ = null;
	private Logger log;
	/**
	 * The pending proposal: proposer and target. A null value means none is pending. Accept and
	 * deny match the command sender against plThatGetMarryReq by name, ignoring case.
	 */
	private Player plThatGetMarryReq = null, plThatSendMarryReq = null;
	/**
	 * MySQL connection settings, read from the Database keys in ConfigSetup. Once a backend is
	 * chosen, dbTyp holds the canonical spelling MySQL or FlatFiles. Any other Database.Typ leaves
	 * it empty, so no storage branch runs.
	 */
	private String dbUser = "", dbPass = "", dbHost = "", dbName = "",
			dbTyp = "", dbUrl = "";
	private int dbPort = 0;
	/**
	 * One connection, opened in firstDBStart and shared by every query; onDisable closes it.
	 */
	private Connection conn;
	/**
	 * Feature switches set once by ConfigSetup. announcementIsValid starts true and is cleared
	 * when Marriage.Announcements reads false. economyIsValid takes setupEconomy's result rather
	 * than the raw config value.
	 */
	private Boolean permissionsIsValid = false,
			economyIsValid = false, genderIsValid = false,
			priestIsValid = false, announcementIsValid = true;
	/**
	 * Chat templates filled by localization. Each <Playername> is replaced one at a time with
	 * replaceFirst, so a template with two placeholders takes names in call order. moneyPaid is a
	 * String.format pattern that takes the withdrawn amount and the remaining balance.
	 */
	private String broadcastAnnouncement = "", eventPartnerCameOn = "", eventPartnerIsOn = "",
			eventPartnerIsOff = "", eventPartnerGoneOff = "", errorArgs = "",
			errorNotMarried = "", errorNotEnoughMoney = "", errorNoMessages = "",
			errorIsNotPriest = "", errorPriestSelfMarry = "", errorIsMarried = "",
			errorPlayerIsMarried = "", errorSelfMarry = "", errorGayMarriage = "", errorNoGender = "",
			moneyPaid = "", marriageAcceptSender = "", marriageAcceptReceiver = "",
			marriageDenySender = "", marriageDenyReceiver = "", marriageDivorcedReceiver = "", marriageDivorcedSender = "",
					marriageTeleport = "",marriageRequestSender = "", marriageRequestReceiver = "", 
					priestMarriedSender = "", priestMarriedPlayer = "", priestMarriedOtherPlayer = "";

	/**
	 * Startup order matters. File handles are set before firstRun and messageStartup test whether
	 * the files exist, and defaults are written before the files are loaded. ConfigSetup reads the
	 * loaded config, and localization reads the loaded messages. Listener registration comes last.
	 */
	public void onEnable() {
		configFile = new File(getDataFolder(), "config.yml");
		messageFile = new File(getDataFolder(), "messages.yml");
		// The logger must exist before checkForUpdate, which logs its progress.
		log = this.getLogger();		
		checkForUpdate();
		try {
			firstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A fresh YamlConfiguration is loaded from disk, so the values firstRun set in memory are
		// read back from the saved file.
		config = new YamlConfiguration();
		loadYamls();
		// Needs the loaded config: it sets the flags, hooks Vault, and opens the database or loads
		// dataStorage.yml.
		ConfigSetup();
		try {
			messageStartup();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same pattern as config: reload from the file that messageStartup may just have written.
		messageConfig = new YamlConfiguration();
		messageLoad();
		// Must follow messageLoad, since it copies each template out of messageConfig into a
		// field.
		localization();
		getServer().getPluginManager().registerEvents(this, this);
		log.info("Marriage has been enabled!");
	}

	/**
	 * Writes config.yml, then releases the backend: the MySQL connection is closed, and for any
	 * other type the flat file is saved.
	 */
	public void onDisable() {
		saveYamls();
		if (dbTyp.equalsIgnoreCase("mysql")) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			saveFlatFile();
		}
		log.info("Marriage has been disabled.");
	}

	/**
	 * Tells a returning player whether their partner is online, and tells an online partner that
	 * they arrived. In MySQL mode the whole table is scanned, and the first row naming the player
	 * in either column (ignoring case) decides the partner. The method returns after that row, so
	 * at most one couple is reported.
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		if (dbTyp.equalsIgnoreCase("mysql")) {
			ResultSet rs = null;
			try {
				rs = executeStatement("SELECT playerA, playerB from marriage_couples");
			} catch (SQLException e) {
			}
			try {
				while (rs.next()) {
					if (player.getName().equalsIgnoreCase(rs.getString(1))) {
						Player otherPlayer = Bukkit.getServer().getPlayer(
								rs.getString(2));
						if (otherPlayer != null) {
							otherPlayer.sendMessage(ChatColor.GREEN
									+ eventPartnerCameOn);
							player.sendMessage(ChatColor.GREEN + eventPartnerIsOn);
						} else {
							player.sendMessage(ChatColor.GREEN + eventPartnerIsOff);
						}
						return;
					}
					if (player.getName().equalsIgnoreCase(rs.getString(2))) {
						Player otherPlayer = Bukkit.getServer().getPlayer(
								rs.getString(1));
						if (otherPlayer != null) {
							otherPlayer.sendMessage(ChatColor.GREEN
									+ eventPartnerCameOn);
							player.sendMessage(ChatColor.GREEN + eventPartnerIsOn);
						} else {
							player.sendMessage(ChatColor.GREEN + eventPartnerIsOff);
						}
						return;
					}
				}
			} catch (SQLException e) {
				// A database error while reading rows is reported to the player as the partner
				// being offline.
				player.sendMessage(ChatColor.GREEN + eventPartnerIsOff);
			}
		} else if (dbTyp.equalsIgnoreCase("flatfiles")) {
			// The value looks like "self;partner". For Alex married to Sam, the key Alex holds
			// "Alex;Sam", split gives ["Alex", "Sam"], and index 1 is the partner. An unmarried
			// player has no key, so the null value ends in the empty catch and nothing is sent.
			String player1 = flatfileconfig.getString(player.getName());
			try {
				if (player1.isEmpty()) {
					return;
				}
				String[] split = player1.split(";");
				String p2 = split[1];
				Player other = Bukkit.getPlayer(p2);
				if (Bukkit.getPlayer(p2) != null) {
					other.sendMessage(ChatColor.GREEN + eventPartnerCameOn);
					player.sendMessage(ChatColor.GREEN + eventPartnerIsOn);
				} else {
					player.sendMessage(ChatColor.GREEN + eventPartnerIsOff);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Mirror of onPlayerJoin for leaving: only the partner is told, and only when online; the
	 * leaving player gets no message. The lookup rules are the same: the first matching row, or
	 * the "self;partner" value.
	 */
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		if (dbTyp.equalsIgnoreCase("mysql")) {
			ResultSet rs = null;
			try {
				rs = executeStatement("SELECT playerA, playerB from marriage_couples");
			} catch (SQLException e) {
			}
			try {
				while (rs.next()) {
					if (player.getName().equalsIgnoreCase(rs.getString(1))) {
						Player otherPlayer = Bukkit.getServer().getPlayer(
								rs.getString(2));
						if (otherPlayer != null) {
							otherPlayer.sendMessage(ChatColor.GREEN
									+ eventPartnerGoneOff);
						}
						return;
					}
					if (player.getName().equalsIgnoreCase(rs.getString(2))) {
						Player otherPlayer = Bukkit.getServer().getPlayer(
								rs.getString(1));
						if (otherPlayer != null) {
							otherPlayer.sendMessage(ChatColor.GREEN
									+ eventPartnerGoneOff);
						}
						return;
					}
				}
			} catch (SQLException e) {
				return;
			}
		} else if (dbTyp.equalsIgnoreCase("flatfiles")) {
			String player1 = flatfileconfig.getString(player.getName());
			try {
				if (player1.isEmpty()) {
					return;
				}
				String[] split = player1.split(";");
				String p2 = split[1];
				Player other = Bukkit.getPlayer(p2);
				if (Bukkit.getPlayer(p2) != null) {
					other.sendMessage(ChatColor.GREEN + eventPartnerGoneOff);
					return;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Handles only /marry. More than three arguments are refused, and no arguments prints the help
	 * to any sender. Anything else goes to HandleSenderCommand only for players, so console input
	 * with arguments gets no reply. Returning true on every path keeps Bukkit from printing the
	 * usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		if (cmd.getName().equalsIgnoreCase("marry")) {
			if (args.length > 3) {
				sender.sendMessage(ChatColor.RED + errorArgs);
				return true;
			}
			if (args.length == 0) {
				return CommandList(sender);
			}
			if (player != null) {
				return HandleSenderCommand(sender, args, player);
			}
		}
		return true;
	}

	/**
	 * Dispatches on the backend, comparing dbTyp ignoring case; with no backend chosen, nothing is
	 * listed.
	 */
	private boolean HandleMarryList(CommandSender sender) throws SQLException {
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleListMySQL(sender);
		} else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleListFlatFiles(sender);
		}
		return true;
	}

	/**
	 * Sends one green line per table row, in the form "playerA + playerB".
	 */
	private boolean HandleListMySQL(CommandSender sender) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		} finally {
			while (rs.next()) {
				sender.sendMessage(ChatColor.GREEN + rs.getString(1) + " + "
						+ rs.getString(2));
			}
		}
		return true;
	}

	/**
	 * Reads dataStorage.yml as plain text rather than through flatfileconfig, using a path built
	 * relative to the working directory. The text before the first colon of each line is taken as
	 * a name.
	 */
	private boolean HandleListFlatFiles(CommandSender sender) {
		try {
			FileInputStream fstream = new FileInputStream("plugins"
					+ File.separator + "marriage" + File.separator
					+ "dataStorage.yml");
			DataInputStream input = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			// count cycles between 1 and 2. For lines "Alex: Alex;Sam" and "Sam: Sam;Alex", the
			// first adds "Alex + " and the second completes "Alex + Sam", sends it and resets. A
			// lone trailing line is never sent.
			String line, placeholder = "";
			int count = 1;
			// every couple is stored as two consecutive keys, one per partner
			while ((line = br.readLine()) != null) {
				String[] split = line.split(":");
				String couple = split[0];
				if (count == 1) {
					placeholder += couple + " + ";
				}
				if (count == 2) {
					placeholder += couple;
					sender.sendMessage(ChatColor.GREEN + placeholder);
					placeholder = "";
					count = 0;
				}
				count++;
			}
			input.close();
			return true;
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			return true;
		}
	}

	/**
	 * Resolves the sender as a Player and hands off to the backend-specific divorce;
	 * HandleSenderCommand only calls this for players.
	 */
	private boolean HandleMarryDivorce(CommandSender sender) throws SQLException {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleDivorceMySQL(sender, player);

		} else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleDivorceFlatFiles(sender, player);
		}
		return true;
	}

	/**
	 * Both keys are removed before the single save, so the file is never written with one side
	 * only. With economy on, an unmarried player is answered before any withdrawal.
	 */
	private boolean HandleDivorceFlatFiles(CommandSender sender, Player player) {
		if (economyIsValid) {
			if (flatfileconfig.getString(player.getName()) == null) {
				sender.sendMessage(ChatColor.RED + errorNotMarried);
				return true;
			}
			// Divorce price, taken from the config loaded at startup.
			double money = config.getDouble("Economy.Divorce.Price");
			EconomyResponse r = econ.withdrawPlayer(player.getName(), money);

			if (r.transactionSuccess()) {
				sender.sendMessage(String.format(
						ChatColor.RED + moneyPaid,
						econ.format(r.amount), econ.format(r.balance)));
				try {
					String player1 = flatfileconfig.getString(player.getName());
					String[] split = player1.split(";");
					// The partner's name is the part after ';' in "self;partner".
					String p2 = split[1];
					flatfileconfig.set(player.getName(), null);
					flatfileconfig.set(p2, null);
					saveFlatFile();
					Player otherPlayer = Bukkit.getServer().getPlayer(p2);
					if (otherPlayer != null) {
						// The partner is told who divorced them, and the sender is told the
						// partner's name.
						String message = marriageDivorcedReceiver.replaceFirst("<Playername>", player.getName());
						otherPlayer.sendMessage(ChatColor.GREEN + message);
					}
					String message = marriageDivorcedSender.replaceFirst("<Playername>", p2);
					sender.sendMessage(ChatColor.GREEN + message);
					return true;
				} catch (Exception e) {
					sender.sendMessage(ChatColor.RED + errorNotMarried);
					return true;
				}
			} else {
				sender.sendMessage(String.format(ChatColor.RED
						+ errorNotEnoughMoney));
				return true;
			}
		} else if (!economyIsValid) {
			// Without economy there is no married check up front. An unmarried player's missing
			// key makes the split throw, and the catch reports errorNotMarried.
			try {
				String player1 = flatfileconfig.getString(player.getName());
				String[] split = player1.split(";");
				String p2 = split[1];
				flatfileconfig.set(player.getName(), null);
				flatfileconfig.set(p2, null);
				saveFlatFile();
				Player otherPlayer = Bukkit.getServer().getPlayer(p2);
				if (otherPlayer != null) {
					String message = marriageDivorcedReceiver.replaceFirst("<Playername>", player.getName());
					otherPlayer.sendMessage(ChatColor.GREEN + message);
				}
				String message = marriageDivorcedSender.replaceFirst("<Playername>", p2);
				sender.sendMessage(ChatColor.GREEN + message);
				return true;
			} catch (Exception e) {
				sender.sendMessage(ChatColor.RED + errorNotMarried);
				return true;
			}
		}
		return true;
	}

	/**
	 * With economy on, the whole table is scanned first, and married accumulates a match in either
	 * column by OR. The price is therefore withdrawn only from someone who is in a couple. Without
	 * economy, the delete helper does the check itself.
	 */
	private boolean HandleDivorceMySQL(CommandSender sender, Player player) throws SQLException {
		if (economyIsValid) {
			ResultSet rs = executeStatement("SELECT playerA, playerB from marriage_couples");
			boolean married = false;
			while (rs.next()) {
				married = married || player.getName().equalsIgnoreCase(rs.getString(1)) || player.getName().equalsIgnoreCase(rs.getString(2));
			}
			if (!married) {
				sender.sendMessage(ChatColor.RED + errorNotMarried);
				return true;
			}
			double money = config.getDouble("Economy.Divorce.Price");
			EconomyResponse r = econ.withdrawPlayer(player.getName(), money);

			if (r.transactionSuccess()) {
				sender.sendMessage(String.format(ChatColor.RED + moneyPaid,
						econ.format(r.amount), econ.format(r.balance)));
				// The delete helper scans the table again to find the row and the partner.
				return HandleDivorceMySQLDelete(player, sender);
			} else {
				sender.sendMessage(String.format(ChatColor.RED
						+ errorNotEnoughMoney));
				return true;
			}
		} else if (!economyIsValid) {
			return HandleDivorceMySQLDelete(player, sender);
		}
		return true;
	}

	/**
	 * Finds the first row naming the player and deletes by the column that matched, passing the
	 * name as a bound parameter. The DELETE removes every row whose column equals the name. The
	 * partner's name for both messages is read from the current row. No match falls through to
	 * errorNotMarried.
	 */
	private boolean HandleDivorceMySQLDelete(Player player, CommandSender sender) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			while (rs.next()) {
				if (player.getName().equalsIgnoreCase(rs.getString(1))) {
					String statement = "DELETE FROM `marriage_couples` WHERE `playerA` = ?";
					PreparedStatement prepareStatement = conn.prepareStatement(statement);
					prepareStatement.setString(1, player.getName());
					prepareStatement.execute();
					Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
					if (otherPlayer != null) {
						String message = marriageDivorcedReceiver.replaceFirst("<Playername>", player.getName());
						otherPlayer.sendMessage(ChatColor.GREEN + message);
					}
					String message = marriageDivorcedSender.replaceFirst("<Playername>", rs.getString(2));
					sender.sendMessage(ChatColor.GREEN + message);
					return true;
				}
				if (player.getName().equalsIgnoreCase(rs.getString(2))) {
					String statement = "DELETE FROM `marriage_couples` WHERE `playerB` = ?";
					PreparedStatement prepareStatement = conn.prepareStatement(statement);
					prepareStatement.setString(1, player.getName());
					prepareStatement.execute();
					Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
					if (otherPlayer != null) {
						String message = marriageDivorcedReceiver.replaceFirst("<Playername>", player.getName());
						otherPlayer.sendMessage(ChatColor.GREEN + message);
					}
					String message = marriageDivorcedSender.replaceFirst("<Playername>", rs.getString(1));
					sender.sendMessage(ChatColor.GREEN + message);
					return true;
				}
			}
		}
		sender.sendMessage(ChatColor.RED + errorNotMarried);
		return true;
	}

	/**
	 * Same dispatch as divorce: the sender is cast to Player, then the backend-specific teleport
	 * runs.
	 */
	private boolean HandleMarryTP(CommandSender sender) throws SQLException {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleTpMySQL(sender, player);

		} else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleTpFlatFiles(sender, player);
		}
		return true;
	}

	/**
	 * The partner must be online before any charge: an offline partner means eventPartnerIsOff and
	 * no cost. A player without a key reaches the catch through the null value and sees
	 * errorNotMarried. The teleport message is sent before the move.
	 */
	private boolean HandleTpFlatFiles(CommandSender sender, Player player) {
		String player1 = flatfileconfig.getString(player.getName());
		try {
			if (player1.isEmpty()) {
				return true;
			}
			String[] split = player1.split(";");
			String p2 = split[1];
			Player otherPlayer = Bukkit.getServer().getPlayer(p2);
			if (Bukkit.getPlayer(p2) != null) {
				if (economyIsValid) {
					double money = config.getDouble("Economy.Teleport.Price");
					EconomyResponse r = econ.withdrawPlayer(player.getName(),
							money);

					if (r.transactionSuccess()) {
						sender.sendMessage(String.format(ChatColor.GREEN
								+ moneyPaid, econ.format(r.amount),
								econ.format(r.balance)));
						String message = marriageTeleport.replaceFirst("<Playername>", p2);
						sender.sendMessage(ChatColor.GREEN + message);
						// Looks the sender up again by name and moves them to the partner's
						// location.
						Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
						return true;
					} else {
						sender.sendMessage(String.format(ChatColor.RED
								+ errorNotEnoughMoney));
						return true;
					}
				} else if (!economyIsValid) {
					String message = marriageTeleport.replaceFirst("<Playername>", p2);
					sender.sendMessage(ChatColor.GREEN + message);
					Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
					return true;
				}
			} else {
				sender.sendMessage(ChatColor.GREEN + eventPartnerIsOff);
				return true;
			}
		} catch (Exception e) {
			sender.sendMessage(ChatColor.RED + errorNotMarried);
			return true;
		}
		return true;
	}

	/**
	 * MySQL form of the same rules. The first row naming the sender in either column selects the
	 * partner from the other column, and an offline partner costs nothing. In economy mode,
	 * Economy.Teleport.Price is charged before moving. No matching row ends in errorNotMarried.
	 */
	private boolean HandleTpMySQL(CommandSender sender, Player player) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			while (rs.next()) {
				if (player.getName().equalsIgnoreCase(rs.getString(1))) {
					Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
					if (otherPlayer != null) {
						String message = marriageTeleport.replaceFirst("<Playername>", rs.getString(2));
						if (economyIsValid) {
							double money = config.getDouble("Economy.Teleport.Price");
							EconomyResponse r = econ.withdrawPlayer(player.getName(),money);
		
							if (r.transactionSuccess()) {
								sender.sendMessage(String.format(ChatColor.RED + moneyPaid,econ.format(r.amount), 
										econ.format(r.balance)));
								sender.sendMessage(ChatColor.GREEN + message);
								Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
								return true;
							} else {
								sender.sendMessage(String.format(ChatColor.RED + errorNotEnoughMoney));
								return true;
							}
						} else if (!economyIsValid) {
							sender.sendMessage(ChatColor.GREEN + message);
							Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
							return true;
						}
					} else {
						sender.sendMessage(ChatColor.GREEN + eventPartnerIsOff);
						return true;
					}
				}
				if (player.getName().equalsIgnoreCase(rs.getString(2))) {
					Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
					if (otherPlayer != null) {
						String message = marriageTeleport.replaceFirst("<Playername>", rs.getString(1));
						if (economyIsValid) {
							double money = config.getDouble("Economy.Teleport.Price");
							EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
		
							if (r.transactionSuccess()) {
								sender.sendMessage(String.format(ChatColor.RED + moneyPaid,
												econ.format(r.amount),
												econ.format(r.balance)));
								sender.sendMessage(ChatColor.GREEN + message);
								Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
								return true;
							} else {
								sender.sendMessage(String.format(ChatColor.RED + errorNotEnoughMoney));
								return true;
							}
						} else if (!economyIsValid) {
							sender.sendMessage(ChatColor.GREEN + message);
							Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
							return true;
						}
					} else {
						sender.sendMessage(ChatColor.GREEN + eventPartnerIsOff);
						return true;
					}
				}
			}
		}
		sender.sendMessage(ChatColor.RED + errorNotMarried);
		return true;
	}

	/**
	 * Routes /marry accept to the backend; the shared pending-proposal fields carry who proposed
	 * to whom.
	 */
	private boolean HandleMarryAccept(CommandSender sender, Player otherPlayer) throws SQLException {
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleAcceptMySQL(sender);
		} else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleAcceptFlatFiles(sender);
		}
		return true;
	}

	/**
	 * Accepts only when the proposer has no stored couple and the sender is the pending target,
	 * ignoring case. With no pending proposal, plThatSendMarryReq is null, getName throws, and the
	 * catch answers errorNoMessages.
	 */
	private boolean HandleAcceptFlatFiles(CommandSender sender) {
		try {
			String player1 = flatfileconfig.getString(plThatSendMarryReq.getName());
			if (player1 == null && sender.getName() != plThatSendMarryReq.getName() && sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
				// Both keys are written as "self;partner", then saved once. Alex proposing to Sam
				// stores Alex: "Alex;Sam" and Sam: "Sam;Alex".
				flatfileconfig.set(plThatSendMarryReq.getName(),
						plThatSendMarryReq.getName() + ";" + plThatGetMarryReq.getName());
				flatfileconfig.set(plThatGetMarryReq.getName(),
						plThatGetMarryReq.getName() + ";" + plThatSendMarryReq.getName());
				saveFlatFile();
				// The accepter's text names the proposer, and the proposer's text names the
				// accepter.
				String senderMessage = marriageAcceptSender.replaceFirst("<Playername>", plThatSendMarryReq.getName());
				String receiverMessage = marriageAcceptReceiver.replaceFirst("<Playername>", plThatGetMarryReq.getName());
				sender.sendMessage(ChatColor.GREEN + senderMessage);
				plThatSendMarryReq.sendMessage(ChatColor.GREEN	+ receiverMessage);
				if (announcementIsValid) {
					// Two placeholders are filled in order, proposer first. With the default
					// template, Alex proposing and Sam accepting broadcasts "Alex is now married
					// with Sam".
					String first = broadcastAnnouncement.replaceFirst("<Playername>", plThatSendMarryReq.getName());
					String replaceSecond = first.replaceFirst("<Playername>", plThatGetMarryReq.getName());
					Bukkit.getServer().broadcastMessage(replaceSecond);
				}
				// Clearing the pending pair makes a second accept hit the null proposer and get
				// errorNoMessages.
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			} else {
				sender.sendMessage(ChatColor.RED + errorNoMessages);
				return true;
			}
		} catch (Exception e) {
			sender.sendMessage(ChatColor.RED + errorNoMessages);
			return true;
		}
	}

	/**
	 * Refuses with errorNoMessages when the accepter already appears in any row. Otherwise the
	 * couple is inserted only if the sender is the pending target, with the accepter in playerA
	 * and the proposer in playerB.
	 */
	private boolean HandleAcceptMySQL(CommandSender sender) throws SQLException {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player) sender;
		}
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			while (rs.next()) {
				if (player.getName().equalsIgnoreCase(rs.getString(1))	|| player.getName().equalsIgnoreCase(rs.getString(2))) {
					sender.sendMessage(ChatColor.RED + errorNoMessages);
					return true;
				}
			}
		}
		try {
			// With no pending proposal, plThatGetMarryReq is null; the resulting exception is
			// caught below and answered with errorNoMessages.
			if (sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
				try {
					String statement = "INSERT INTO `marriage_couples` VALUES (`id`, ?, ?)";
					PreparedStatement prepareStatement = conn.prepareStatement(statement);
					prepareStatement.setString(1, player.getName());
					prepareStatement.setString(2, plThatSendMarryReq.getName());
					prepareStatement.execute();
					String senderMessage = marriageAcceptSender.replaceFirst("<Playername>", plThatSendMarryReq.getName());
					String receiverMessage = marriageAcceptReceiver.replaceFirst("<Playername>", plThatGetMarryReq.getName());
					sender.sendMessage(ChatColor.GREEN + senderMessage);
					plThatSendMarryReq.sendMessage(ChatColor.GREEN + receiverMessage);
					if (announcementIsValid) {
						String first = broadcastAnnouncement.replaceFirst("<Playername>", plThatSendMarryReq.getName());
						String replaceSecond = first.replaceFirst("<Playername>", plThatGetMarryReq.getName());
						Bukkit.getServer().broadcastMessage(replaceSecond);
					}
					plThatSendMarryReq = null;
					plThatGetMarryReq = null;
					return true;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else {
				sender.sendMessage(ChatColor.RED + errorNoMessages);
				return true;
			}
		} catch (Exception e) {
			sender.sendMessage(ChatColor.RED + errorNoMessages);
			return true;
		}
		// Reached after an insert fails with an SQLException that was only printed.
		sender.sendMessage(ChatColor.RED + errorNotMarried);
		return true;
	}

	/**
	 * Routes /marry deny to the backend-specific check.
	 */
	private boolean HandleMarryDeny(CommandSender sender) throws SQLException {
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleDenyMySQL(sender);
		} else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleDenyFlatFiles(sender);
		}
		return true;
	}

	/**
	 * A sender already in any couple gets errorNoMessages. Otherwise the pending proposal is
	 * refused only when the sender is its target; both sides are told and the slot is cleared. The
	 * null test covers the case where nothing is pending.
	 */
	private boolean HandleDenyMySQL(CommandSender sender) {
		try {
			ResultSet rs = executeStatement("SELECT playerA, playerB from marriage_couples");
			while (rs.next()) {
				if (sender.getName().equalsIgnoreCase(rs.getString(1))	|| sender.getName().equalsIgnoreCase(rs.getString(2))) {
					sender.sendMessage(ChatColor.RED + errorNoMessages);
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (plThatGetMarryReq != null && sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
			String message = marriageDenySender.replaceFirst("<Playername>", plThatSendMarryReq.getName());
			String otherMessage = marriageDenyReceiver.replaceFirst("<Playername>", plThatGetMarryReq.getName());
			sender.sendMessage(ChatColor.RED + message);
			plThatSendMarryReq.sendMessage(ChatColor.RED + otherMessage);
			plThatSendMarryReq = null;
			plThatGetMarryReq = null;
			return true;
		} else {
			sender.sendMessage(ChatColor.RED + errorNoMessages);
			return true;
		}
	}

	/**
	 * Unlike accept, this looks up the sender's own key. A married sender, or anyone who is not
	 * the pending target, gets errorNoMessages. A missing proposal surfaces as an exception and
	 * gets the same answer.
	 */
	private boolean HandleDenyFlatFiles(CommandSender sender) {
		try {
			String player1 = flatfileconfig.getString(sender.getName());
			if (player1 == null && sender.getName() != plThatSendMarryReq.getName() && sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
				String message = marriageDenySender.replaceFirst("<Playername>", plThatSendMarryReq.getName());
				String otherMessage = marriageDenyReceiver.replaceFirst("<Playername>", plThatGetMarryReq.getName());
				sender.sendMessage(ChatColor.RED + message);
				plThatSendMarryReq.sendMessage(ChatColor.RED + otherMessage);
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			} else {
				sender.sendMessage(ChatColor.RED + errorNoMessages);
				return true;
			}
		} catch (Exception e) {
			sender.sendMessage(ChatColor.RED + errorNoMessages);
			return true;
		}
	}

	/**
	 * With Marriage.Priest on, players cannot propose directly and are told to see a priest; the
	 * priest path is the two-argument form in HandleSenderCommand. Otherwise the request is
	 * recorded and checked by the backend routine.
	 */
	private boolean HandleMarryRequest(Player player, Player otherPlayer, CommandSender sender, String[] args) throws SQLException {
		if (priestIsValid) {
			sender.sendMessage(errorIsNotPriest);
			return true;
		} else if (!priestIsValid) {
			// Only one proposal is pending for the whole server. Any new request overwrites these
			// two fields before the checks below run. A refusal, an accept or a deny clears them.
			plThatSendMarryReq = player;
			// The target is resolved from args[0], the same lookup HandleSenderCommand used for
			// otherPlayer.
			plThatGetMarryReq = Bukkit.getServer().getPlayer(args[0]);
			if (dbTyp.equalsIgnoreCase("MySQL")) {
				return HandleRequestMySQL(sender, player, otherPlayer);
			} else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
				return HandleRequestFlatFiles(sender, otherPlayer, player);
			}
		}
		return true;
	}

	/**
	 * Any row naming either the proposer or the target refuses with errorIsMarried and clears the
	 * pending slot, whichever of the two was found. Self-proposal is caught next, then economy,
	 * then gender. HandleRequestGender runs only after the price has been withdrawn.
	 */
	private boolean HandleRequestMySQL(CommandSender sender, Player player, Player otherPlayer) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			while (rs.next()) {
				if (plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(1))
						|| plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(2))
						|| plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(1))
						|| plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(2))) {
					sender.sendMessage(ChatColor.RED + errorIsMarried);
					plThatSendMarryReq = null;
					plThatGetMarryReq = null;
					return true;
				}
			}
		}
		if (sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
			sender.sendMessage(ChatColor.RED + errorSelfMarry);
			plThatSendMarryReq = null;
			plThatGetMarryReq = null;
			return true;
		} else {
			if (HandleRequestEconomy(player, sender)) {
				return HandleRequestGender(player, otherPlayer, sender);
			}
		}
		return true;
	}

	/**
	 * A stored key for the proposer refuses with errorIsMarried; one for the target refuses with
	 * errorPlayerIsMarried naming them. An unmarried player has no key, so isEmpty on the null
	 * value throws into the empty catch and the check moves on.
	 */
	private boolean HandleRequestFlatFiles(CommandSender sender, Player otherPlayer, Player player) {
		try {
			String player1 = flatfileconfig.getString(plThatSendMarryReq.getName());
			if (!player1.isEmpty()) {
				sender.sendMessage(ChatColor.RED + errorIsMarried);
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			}
		} catch (Exception e) {
		}
		try {
			String player2 = flatfileconfig.getString(otherPlayer.getName());
			if (!player2.isEmpty()) {
				String message = errorPlayerIsMarried.replaceFirst("<Playername>", otherPlayer.getName());
				sender.sendMessage(ChatColor.RED + message);
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			}
		} catch (Exception e) {
		}
		if (sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
			sender.sendMessage(ChatColor.RED + errorSelfMarry);
			plThatSendMarryReq = null;
			plThatGetMarryReq = null;
			return true;
		} else {
			if (HandleRequestEconomy(player, sender)) {
				return HandleRequestGender(player, otherPlayer, sender);
			}
		}		
		return true;
	}

	/**
	 * Returns false only when the withdrawal fails, after telling the sender and clearing the
	 * pending slot. A successful charge, or economy being off, returns true so the caller goes on
	 * to the gender step.
	 */
	private boolean HandleRequestEconomy(Player player, CommandSender sender) {
		if (economyIsValid) {
			double money = config.getDouble("Economy.Marriage.Price");
			EconomyResponse r = econ.withdrawPlayer(player.getName(), money);

			if (r.transactionSuccess()) {
				sender.sendMessage(String.format(ChatColor.RED + moneyPaid, econ.format(r.amount), econ.format(r.balance)));
				return true;
			} else {
				sender.sendMessage(String.format(ChatColor.RED + errorNotEnoughMoney));
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return false;
			}
		}
		return true;
	}
	
	/**
	 * With genders on, the request is delivered only when the genders differ ignoring case:
	 * "female" and "male" pass, while "Male" and "male" are refused with errorGayMarriage. The "no
	 * gender" test covers only the target; a proposer without a file compares as "no gender". On
	 * success the pending slot stays set for accept or deny.
	 */
	private boolean HandleRequestGender(Player player, Player otherPlayer, CommandSender sender) {
		if (genderIsValid) {
			String genderP1 = GetGender(player);
			String genderP2 = GetGender(otherPlayer);
			if (genderP2.equals("no gender")) {
				String message = errorNoGender.replaceFirst("<Playername>", otherPlayer.getName());
				sender.sendMessage(ChatColor.RED + message);
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			} else if (!genderP1.equalsIgnoreCase(genderP2)) {
				// The proposer's text names the target, and the target's text names the proposer.
				String senderMessage = marriageRequestSender.replaceFirst("<Playername>", otherPlayer.getName());
				String receiverMessage = marriageRequestReceiver.replaceFirst("<Playername>", player.getName());
				sender.sendMessage(ChatColor.GREEN + senderMessage);
				otherPlayer.sendMessage(ChatColor.GREEN + receiverMessage);
				return true;
			} else {
				sender.sendMessage(ChatColor.RED + errorGayMarriage);
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			}
		} else if (!genderIsValid) {
			String senderMessage = marriageRequestSender.replaceFirst("<Playername>", otherPlayer.getName());
			String receiverMessage = marriageRequestReceiver.replaceFirst("<Playername>", player.getName());
			sender.sendMessage(ChatColor.GREEN + senderMessage);
			otherPlayer.sendMessage(ChatColor.GREEN + receiverMessage);
			return true;
		}
		return false;
	}

	/**
	 * Priest wedding of args[0] and args[1]. HandleSenderCommand has already checked the
	 * marriage.priest node and that both players are online.
	 */
	private boolean HandlePriest(Player player, Player otherPlayer, CommandSender sender, String[] args) throws SQLException {
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandlePriestMySQL(args, sender);

		} else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandlePriestFlatFiles(args, sender);
		}
		return true;
	}

	/**
	 * The first row naming either player refuses with errorPlayerIsMarried for that name, testing
	 * args[0] before args[1] within a row. The same name given twice, compared ignoring case, gets
	 * errorPriestSelfMarry. Otherwise one row is inserted with args[0]'s player as playerA, and
	 * all three are told.
	 */
	private boolean HandlePriestMySQL(String[] args, CommandSender sender) throws SQLException {
		Player player = Bukkit.getServer().getPlayer(args[0]);
		Player otherPlayer = Bukkit.getServer().getPlayer(args[1]);
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			while (rs.next()) {
				if (args[0].equalsIgnoreCase(rs.getString(1))
						|| args[0].equalsIgnoreCase(rs.getString(2))) {
					String message = errorPlayerIsMarried.replaceFirst("<Playername>", args[0]);
					sender.sendMessage(ChatColor.RED + message);
					return true;
				}
				if (args[1].equalsIgnoreCase(rs.getString(1))
						|| args[1].equalsIgnoreCase(rs.getString(2))) {
					String message = errorPlayerIsMarried.replaceFirst("<Playername>", args[1]);
					sender.sendMessage(ChatColor.RED + message);
					return true;
				}
			}
		}
		if (args[0].equalsIgnoreCase(args[1])) {
			String message = errorPriestSelfMarry.replaceFirst("<Playername>", args[0]);
			sender.sendMessage(ChatColor.RED + message);
			return true;
		} else {
			try {
				String statement = "INSERT INTO `marriage_couples` VALUES (`id`, ?, ?)";
				PreparedStatement prepareStatement = conn.prepareStatement(statement);
				prepareStatement.setString(1, player.getName());
				prepareStatement.setString(2, otherPlayer.getName());
				prepareStatement.execute();
				PriestSendRequests(player, otherPlayer, sender);
				return true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Flat-file version of the priest wedding. A stored key for either player refuses with
	 * errorPlayerIsMarried naming them, and missing keys pass through the empty catches. Distinct
	 * players get both "self;partner" keys written and saved before the messages go out.
	 */
	private boolean HandlePriestFlatFiles(String[] args, CommandSender sender) {
		Player player = Bukkit.getServer().getPlayer(args[0]);
		Player otherPlayer = Bukkit.getServer().getPlayer(args[1]);
		try {
			String player1 = flatfileconfig.getString(player.getName());
			if (!player1.isEmpty()) {
				String message = errorPlayerIsMarried.replaceFirst("<Playername>", player.getName());
				sender.sendMessage(ChatColor.RED + message);
				return true;
			}
		} catch (Exception e) {
		}
		try {
			String player2 = flatfileconfig.getString(otherPlayer.getName());
			if (!player2.isEmpty()) {
				String message = errorPlayerIsMarried.replaceFirst("<Playername>", otherPlayer.getName());
				sender.sendMessage(ChatColor.RED + message);
				return true;
			}
		} catch (Exception e) {
		}
		if (!player.getName().equalsIgnoreCase(otherPlayer.getName())) {
			flatfileconfig.set(player.getName(), player.getName() + ";" + otherPlayer.getName());
			flatfileconfig.set(otherPlayer.getName(), otherPlayer.getName() + ";" + player.getName());
			saveFlatFile();
			PriestSendRequests(player, otherPlayer, sender);
			return true;
		} else if (player.getName().equalsIgnoreCase(otherPlayer.getName())) {
			String message = errorPriestSelfMarry.replaceFirst("<Playername>", player.getName());
			sender.sendMessage(ChatColor.RED + message);
			return true;
		}
		return true;
	}

	/**
	 * Each template takes two names in order. With the defaults, a priest Pat marrying Alex
	 * (args[0]) to Sam sends Pat "You married Sam with Alex". Alex gets "The Priest Pat has
	 * married you with Sam", and Sam gets "The Priest Pat has married you with Alex".
	 */
	private void PriestSendRequests(Player player, Player otherPlayer, CommandSender sender) {
		String priestSender1 = priestMarriedSender.replaceFirst("<Playername>", otherPlayer.getName());
		String priestSender2 = priestSender1.replaceFirst("<Playername>", player.getName());
		sender.sendMessage(ChatColor.GREEN + priestSender2);
		String priestPlayer1 = priestMarriedPlayer.replaceFirst("<Playername>", sender.getName());
		String priestPlayer2 = priestPlayer1.replaceFirst("<Playername>", otherPlayer.getName());
		player.sendMessage(ChatColor.GREEN + priestPlayer2);
		String priestOtherPlayer1 = priestMarriedOtherPlayer.replaceFirst("<Playername>", sender.getName());
		String priestOtherPlayer2 = priestOtherPlayer1.replaceFirst("<Playername>", player.getName());
		otherPlayer.sendMessage(ChatColor.GREEN + priestOtherPlayer2);
	}

	/**
	 * Reads plugins/Gender/<name>.yml relative to the working directory and returns the trimmed
	 * second colon-separated field of its last line. For example, "gender: female" yields
	 * "female", and an empty file yields "". A missing file, or any line without a colon, returns
	 * "no gender", which HandleRequestGender checks for.
	 */
	private String GetGender(Player player) {
		try {
			FileInputStream fstream = new FileInputStream("plugins"+ File.separator + "Gender" + File.separator	+ player.getName() + ".yml");
			DataInputStream input = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			String line, gender = "";
			while ((line = br.readLine()) != null) {
				String[] split = line.split(":");
				gender = split[1].trim();
			}
			input.close();
			return gender;
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			return "no gender";
		}
	}

	/**
	 * Turns config values into flags and opens the chosen backend. Permissions, gender, priest and
	 * announcements copy their config values, while economy stays off unless setupEconomy
	 * succeeds.
	 */
	private void ConfigSetup() {
		if (config.getBoolean("Permissions.Enable")) {
			permissionsIsValid = true;
			setupPermissions();
		}
		if (config.getBoolean("Economy.Enable")) {
			economyIsValid = setupEconomy();
		}
		if (config.getBoolean("Gender.Enable")) {
			genderIsValid = true;
		}
		if (config.getBoolean("Marriage.Priest")) {
			priestIsValid = true;
		}
		if (!config.getBoolean("Marriage.Announcements")) {
			announcementIsValid = false;
		}
		if (config.getString("Database.Typ").equalsIgnoreCase("MySQL")) {
			dbTyp = "MySQL";
			try {
				dbUser = config.getString("Database.Username");
				dbPass = config.getString("Database.Password");
				// A missing Password value reads as null and is turned into an empty string for
				// the driver.
				if (dbPass == null) {
					dbPass = "";
				}
				dbHost = config.getString("Database.Hostname");
				dbPort = config.getInt("Database.Port");
				dbName = config.getString("Database.Name");
				dbUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName;
				// A failed connection throws here and is only printed.
				firstDBStart();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else if (config.getString("Database.Typ").equalsIgnoreCase("FlatFiles")) {
			// Creates the file if it is absent, then parses it into a fresh config; dbTyp is set
			// only after loading.
			flatfile = new File(getDataFolder(), "dataStorage.yml");
			flatFilesStartup();
			flatfileconfig = new YamlConfiguration();
			loadFlatFile();
			dbTyp = "FlatFiles";
		}
	}

	/**
	 * Runs only when messages.yml is absent. The bundled resource is copied, then messageSave
	 * overwrites it with the defaults below, so a new file holds exactly these keys. Key
	 * spellings, including Messages.Request.Receiever, must match the ones read in localization.
	 */
	private void messageStartup() {
		if (!messageFile.exists()) {
			messageFile.getParentFile().mkdirs();
			copy(getResource("messages.yml"), messageFile);
			messageConfig = new YamlConfiguration();
			messageConfig.set("Messages.Accept.Sender",
					"You accepted <Playername>s marriage proposal.");
			messageConfig.set("Messages.Accept.Receiver",
					"<Playername> accepted your marriage proposal.");
			messageConfig.set("Messages.Request.Sender", "Marriage proposal send to <Playername>");
			messageConfig.set("Messages.Request.Receiever", "<Playername> wants to marry you. Type /marry accept or /marry deny.");
			messageConfig.set("Messages.Deny.Sender",
					"You denied <Playername>s marriage proposal.");
			messageConfig.set("Messages.Deny.Receiver",
					"<Playername> denied your marriage proposal.");
			messageConfig.set("Messages.Divorce.Sender", "You divorced your marriage with <Playername>.");
			messageConfig.set("Messages.Divorce.Receiver", "<Playername> has divorced your marriage.");
			messageConfig.set("Messages.Priest.Sender",	"You married <Playername> with <Playername>");
			messageConfig.set("Messages.Priest.Player",	"The Priest <Playername> has married you with <Playername>");
			messageConfig.set("Messages.Priest.OtherPlayer",	"The Priest <Playername> has married you with <Playername>");
			messageConfig.set("Messages.Event.PartnerOnline", "Your partner has come online.");
			messageConfig.set("Messages.Event.PartnerIsOnline", "Your partner is online.");
			messageConfig.set("Messages.Event.PartnerOffline", "Your partner is not online.");
			messageConfig.set("Messages.Event.PartnerQuit", "Your partner has gone offline.");
			messageConfig.set("Messages.Tp", "Teleport to <Playername>...");
			messageConfig.set("Messages.Announcement", "<Playername> is now married with <Playername>");
			messageConfig.set("Messages.MoneyPaid", "You paid %s and now have %s left.");
			messageConfig.set("Messages.Error.Arguments", "Too many arguments!");
			messageConfig.set("Messages.Error.NotMarried", "You are not Married");
			messageConfig.set("Messages.Error.NotEnoughMoney", "You have not enough money");
			messageConfig.set("Messages.Error.NoMessages", "You have no requests");
			messageConfig.set("Messages.Error.IsNotPriest", "Please visit the Priest to marry someone.");
			messageConfig.set("Messages.Error.IsMarried", "You are already Married! Type /marry divorce to revoke your Marriage.");
			messageConfig.set("Messages.Error.SelfMarry", "You cant marry yourself.");
			messageConfig.set("Messages.Error.PlayerIsMarried", "<Playername> is already Married!");
			messageConfig.set("Messages.Error.GayMarriage", "Sorry! Gay marriage is here forbidden.");
			messageConfig.set("Messages.Error.NoGender", "<Playername> has no gender yet.");
			messageConfig.set("Messages.Error.PriestSelfMarry", "You cant marry <Playername> with himself.");
			messageSave();
		}
	}

	/**
	 * Copies each template out of messageConfig once, so edits to messages.yml reach players only
	 * after onEnable runs again. A key missing from the file leaves its field null.
	 */
	private void localization() {
		broadcastAnnouncement = messageConfig.getString("Messages.Announcement");
		marriageTeleport = messageConfig.getString("Messages.Tp");
		moneyPaid = messageConfig.getString("Messages.MoneyPaid");
		eventPartnerCameOn = messageConfig.getString("Messages.Event.PartnerOnline");
		eventPartnerIsOn = messageConfig.getString("Messages.Event.PartnerIsOnline");
		eventPartnerIsOff = messageConfig.getString("Messages.Event.PartnerOffline");
		eventPartnerGoneOff = messageConfig.getString("Messages.Event.PartnerQuit");
		errorArgs = messageConfig.getString("Messages.Error.Arguments");
		errorNotMarried = messageConfig.getString("Messages.Error.NotMarried");
		errorNotEnoughMoney = messageConfig.getString("Messages.Error.NotEnoughMoney");
		errorNoMessages = messageConfig.getString("Messages.Error.NoMessages");
		marriageDivorcedSender = messageConfig.getString("Messages.Divorce.Sender");
		marriageDivorcedReceiver = messageConfig.getString("Messages.Divorce.Receiver");
		marriageAcceptSender = messageConfig.getString("Messages.Accept.Sender");
		marriageAcceptReceiver = messageConfig.getString("Messages.Accept.Receiver");
		marriageDenyReceiver = messageConfig.getString("Messages.Deny.Receiver");
		marriageDenySender = messageConfig.getString("Messages.Deny.Sender");
		errorIsNotPriest = messageConfig.getString("Messages.Error.IsNotPriest");
		errorIsMarried = messageConfig.getString("Messages.Error.IsMarried");
		errorSelfMarry = messageConfig.getString("Messages.Error.SelfMarry");
		errorPlayerIsMarried = messageConfig.getString("Messages.Error.PlayerIsMarried");
		marriageRequestSender = messageConfig.getString("Messages.Request.Sender");
		marriageRequestReceiver = messageConfig.getString("Messages.Request.Receiever");
		errorGayMarriage = messageConfig.getString("Messages.Error.GayMarriage");
		errorNoGender = messageConfig.getString("Messages.Error.NoGender");
		errorPriestSelfMarry = messageConfig.getString("Messages.Error.PriestSelfMarry");
		priestMarriedOtherPlayer = messageConfig.getString("Messages.Priest.OtherPlayer");
		priestMarriedPlayer = messageConfig.getString("Messages.Priest.Player");
		priestMarriedSender = messageConfig.getString("Messages.Priest.Sender");
	}

	/**
	 * Writes messageConfig over messages.yml; failures are only printed.
	 */
	private void messageSave() {
		try {
			messageConfig.save(messageFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * load replaces messageConfig's contents with the file's. A read or parse failure is printed,
	 * and localization then reads nulls.
	 */
	private void messageLoad() {
		try {
			messageConfig.load(messageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the Permission provider in Bukkit's services manager and keeps it in perms.
	 */
	private boolean setupPermissions() {
		RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
		perms = rsp.getProvider();
		if (perms != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when the Vault plugin is not loaded, no Economy service is registered, or the
	 * registration has no provider; otherwise econ holds the provider.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer()
				.getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		if (econ != null) {
			return true;
		}
		return false;
	}

	/**
	 * load replaces flatfileconfig's contents with the file's; errors are printed.
	 */
	private void loadFlatFile() {
		try {
			flatfileconfig.load(flatfile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the whole in-memory couple map, so each change is persisted by rewriting the file.
	 */
	private void saveFlatFile() {
		try {
			flatfileconfig.save(flatfile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the shared connection and selects dbName, then creates marriage_couples if missing.
	 * The table has an auto-increment id key and playerA and playerB name columns of up to 50
	 * characters. USE runs before CREATE so the table lands in that database.
	 */
	private void firstDBStart() throws SQLException {
		conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
		PreparedStatement useDB = conn
				.prepareStatement("USE " + dbName);
		PreparedStatement createTableStatement = conn
				.prepareStatement("CREATE TABLE IF NOT EXISTS `marriage_couples` (`id` INTEGER not NULL AUTO_INCREMENT, `playerA` VARCHAR(50), `playerB` VARCHAR(50), PRIMARY KEY (id))");

		useDB.executeUpdate();
		useDB.close();
		createTableStatement.executeUpdate();
		createTableStatement.close();
	}

	/**
	 * Prepares and runs a query on the shared connection and returns the rows; every caller passes
	 * the same SELECT of playerA and playerB.
	 */
	private ResultSet executeStatement(String statement) throws SQLException {
		PreparedStatement prepareStatement = conn.prepareStatement(statement);
		return prepareStatement.executeQuery();
	}

	/**
	 * When dataStorage.yml is missing, the bundled resource is copied and then overwritten by
	 * saving an empty configuration, so a new store starts with no couples.
	 */
	private void flatFilesStartup() {
		if (!flatfile.exists()) {
			flatfile = new File(getDataFolder(), "dataStorage.yml");
			flatfile.getParentFile().mkdirs();
			copy(getResource("dataStorage.yml"), flatfile);
			flatfileconfig = new YamlConfiguration();
			saveFlatFile();
		}
	}

	/**
	 * Writes config.yml from the in-memory config; called at first run and on disable.
	 */
	private void saveYamls() {
		try {
			config.save(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * load replaces config's contents with config.yml. Errors are printed, and the flags then read
	 * as unset.
	 */
	private void loadYamls() {
		try {
			config.load(configFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when config.yml is absent: copies the bundled one, then saves these defaults over
	 * it. The starting values are FlatFiles storage, the Vault features off, prices of 10.0 and
	 * announcements on.
	 */
	private void firstRun() {
		if (!configFile.exists()) {
			configFile.getParentFile().mkdirs();
			copy(getResource("config.yml"), configFile);
			config = new YamlConfiguration();
			config.set("Database.Typ", "FlatFiles");
			config.set("Database.Username", "root");
			config.set("Database.Password", "root");
			config.set("Database.Hostname", "localhost");
			config.set("Database.Port", 3306);
			config.set("Database.Name", "Minecraft");
			config.set("Permissions.Enable", false);
			config.set("Economy.Enable", false);
			config.set("Economy.Marriage.Price", 10.0);
			config.set("Economy.Divorce.Price", 10.0);
			config.set("Economy.Teleport.Price", 10.0);
			config.set("Gender.Enable", false);
			config.set("Marriage.Priest", false);
			config.set("Marriage.Announcements", true);
			saveYamls();
		}
	}

	/**
	 * Copies the stream to the file in 1024-byte chunks until read returns zero or less, then
	 * closes both streams; any failure is printed.
	 */
	private void copy(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Help text. Prices appear only with economy on. The priest line appears only when permissions
	 * are on and the sender holds marriage.priest.
	 */
	private boolean CommandList(CommandSender sender) {
		sender.sendMessage(ChatColor.YELLOW + "Marriage v1.4 - commands");
		if (economyIsValid) {
			double money = config.getDouble("Economy.Marriage.Price");
			sender.sendMessage(ChatColor.AQUA + "/marry <Playername>"
					+ ChatColor.WHITE + " - Send a Marry Request (" + money + " coins.)");
			double tpMoney = config.getDouble("Economy.Teleport.Price");
			sender.sendMessage(ChatColor.AQUA + "/marry tp" + ChatColor.WHITE	+ " - Teleport to your Partner (" + tpMoney + " coins.)");
		} else {
			sender.sendMessage(ChatColor.AQUA + "/marry <Playername>"	+ ChatColor.WHITE + " - Send Marry Request.");
			sender.sendMessage(ChatColor.AQUA + "/marry tp" + ChatColor.WHITE + " - Teleport to Married.");
		}
		if (permissionsIsValid && perms.has(sender, "marriage.priest")) {
			sender.sendMessage(ChatColor.AQUA	+ "/marry <Playername> <OtherPlayername>" + ChatColor.WHITE + " - Marry two Persons.");
		}
		sender.sendMessage(ChatColor.AQUA + "/marry list" + ChatColor.WHITE	+ " - list all Couples.");
		sender.sendMessage(ChatColor.AQUA + "/marry accept" + ChatColor.WHITE + " - accept a Marriage request.");
		sender.sendMessage(ChatColor.AQUA + "/marry deny" + ChatColor.WHITE + " - deny a Marriage request.");
		sender.sendMessage(ChatColor.AQUA + "/marry divorce" + ChatColor.WHITE + " - divorces a Marriage.");
		return true;
	}

	/**
	 * The keywords accept, deny, tp, divorce and list are matched on args[0] first, so a player
	 * named like one of them is treated as the keyword. A keyword branch that catches an
	 * SQLException falls through to the argument-count checks below.
	 */
	private boolean HandleSenderCommand(CommandSender sender, String[] args, Player player) {
		Player otherPlayer = Bukkit.getServer().getPlayer(args[0]);
		if (args[0].equalsIgnoreCase("accept")) {
			if (player == null) {
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			try {
				return HandleMarryAccept(sender, otherPlayer);
			} catch (SQLException e) {
				sender.sendMessage(ChatColor.RED + "You have no requests.");
				return true;
			}
		} else if (args[0].equalsIgnoreCase("deny")) {
			if (player == null) {
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			try {
				return HandleMarryDeny(sender);
			} catch (SQLException e) {
				sender.sendMessage(ChatColor.RED + "You have no requests.");
				return true;
			}
		} else if (args[0].equalsIgnoreCase("tp")) {
			if (player == null) {
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			// With permissions on, teleport requires the marriage.tp node; with them off, any
			// player may teleport.
			if (permissionsIsValid) {
				if (!perms.has(sender, "marriage.tp")) {
					sender.sendMessage(ChatColor.RED + "You dont have permissions to use this command.");
					return true;
				}
				try {
					return HandleMarryTP(sender);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else if (!permissionsIsValid) {
				try {
					return HandleMarryTP(sender);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} else if (args[0].equalsIgnoreCase("divorce")) {
			if (player == null) {
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			// Divorce is gated by the marriage.request node, the same one used for proposing.
			if (permissionsIsValid && perms.has(sender, "marriage.request") || !permissionsIsValid) {
				try {
					return HandleMarryDivorce(sender);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else if (permissionsIsValid) {
				sender.sendMessage(ChatColor.RED + "You dont have the Permissions to use this command.");
				return true;
			}
		} else if (args[0].equalsIgnoreCase("list")) {
			// With permissions on, listing requires the marriage.list node.
			if (permissionsIsValid) {
				if (!perms.has(sender, "marriage.list")) {
					sender.sendMessage(ChatColor.RED + "You dont have permissions to use this command.");
					return true;
				}
				try {
					return HandleMarryList(sender);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} else if (!permissionsIsValid) {
				try {
					return HandleMarryList(sender);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// A single non-keyword argument is a proposal to that player. Bukkit.getPlayer returns
		// null for someone offline, so isOnline throws and the catch answers "The player is not
		// online.". With permissions on, a sender lacking marriage.request short-circuits before
		// that and gets the permission message instead.
		if (args.length == 1) {
			if (player == null) {
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			try {
				if (!permissionsIsValid && Bukkit.getPlayer(args[0]).isOnline() || permissionsIsValid && perms.has(sender, "marriage.request") && Bukkit.getPlayer(args[0]).isOnline()) {
					try {
						return HandleMarryRequest(player, otherPlayer, sender, args);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				} else if (!permissionsIsValid) {
					sender.sendMessage(ChatColor.RED + "Unknown command.");
					return true;
				} else if (permissionsIsValid) {
					sender.sendMessage(ChatColor.RED + "You dont have the Permissions to use this command.");
					return true;
				}
			} catch (Exception e) {
				sender.sendMessage(ChatColor.RED + "The player is not online.");
				return true;
			}
		}
		// Two names form a priest wedding, which needs permissions enabled and the marriage.priest
		// node; without both, the input falls through to "Unknown command.". When both hold, an
		// offline name makes isOnline throw, and the sender is told one player is not online.
		if (args.length == 2) {
			if (player == null) {
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			try {
				if (permissionsIsValid && perms.has(sender, "marriage.priest") && Bukkit.getPlayer(args[0]).isOnline() && Bukkit.getPlayer(args[1]).isOnline()) {
					try {
						return HandlePriest(player, otherPlayer, sender, args);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				sender.sendMessage(ChatColor.RED + "One of the players is not online.");
				return true;
			}
		}
		// Reached by three arguments, and by two-argument input that fails the priest test.
		sender.sendMessage(ChatColor.RED + "Unknown command.");
		return true;
	}
	
	/**
	 * Runs first in onEnable, on the enabling thread, so startup waits for the download. The last
	 * line of the downloaded file is compared with "1.4", ignoring case.
	 */
	private void checkForUpdate() {
		log.info("Checking for new version.");
		String site = "http://updates.example/bukkit/marriage/version.txt";
		// The downloaded text is stored under plugins/marriage relative to the working directory,
		// replacing any earlier copy, and is then read back.
		String tempFile = "plugins" + File.separator + "marriage" + File.separator + "version.txt";
		boolean isValid = downloadFile(site, tempFile);
		if(isValid) {
			// Only a log line depends on the result; nothing else changes.
			String latest = getVersion(tempFile);
			String actual = "1.4"; 
			if(latest.equalsIgnoreCase(actual)) {
				log.info("Plugin is up-2-date");
				return;
			} else {
				log.info("Plugin is outdated. Please update to the newest version.");
				return;
			}
		} else {
			log.info("Couldnt download version info. Please try it again later.");
			return;
		}
	}
	
	/**
	 * Returns the last line of the file, "" for an empty file, or null when the file cannot be
	 * read.
	 */
	private String getVersion(String tempFile) {
		try {
			FileInputStream fstream = new FileInputStream(tempFile);
			DataInputStream input = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			String line, version = "";
			while ((line = br.readLine()) != null) {
				version = line;
			}
			input.close();
			br.close();
			return version;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Streams the URL's content to tempFile in 1024-byte chunks until read returns -1, creating
	 * the parent folders first. Returns false on any IOException, including a failed connection.
	 */
	private boolean downloadFile(String site, String tempFile) {
		try {
			BufferedInputStream in = new BufferedInputStream(new URL(site).openStream());
			new File(tempFile).getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(tempFile);

			final byte data[] = new byte[1024];
			int count;
			while ((count = in.read(data, 0, 1024)) != -1) {
				fout.write(data, 0, count);
			}
			in.close();			
			fout.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
