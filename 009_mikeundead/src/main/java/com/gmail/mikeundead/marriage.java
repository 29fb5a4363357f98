/*
 * Runs a Bukkit plugin for the /marry command, which lets players propose, accept or deny, list
 * couples, teleport to a partner and divorce. Couples are kept either in a MySQL table or in a
 * YAML flat file, chosen by the Database.Typ setting. onEnable writes a default config on first
 * start, loads it, and has Setup set the permission, economy and gender switches and open the
 * chosen storage. onCommand routes each subcommand through HandleSenderCommand to a dispatcher
 * that branches on dbTyp into a MySQL or FlatFiles handler. One pending proposal is shared across
 * calls in two fields, and the optional Vault economy charges fees for marrying, divorcing and
 * teleporting.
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
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit calls onEnable, then onCommand once per command, then onDisable. The instance fields hold
 * state that lasts between those calls; perms and econ are static.
 */
public class marriage extends JavaPlugin {
	
	/**
	 * Holds the settings from config.yml in the data folder. onEnable replaces config and reloads
	 * it, and Setup, CommandList and the fee lookups read it afterwards.
	 */
	public File configFile;
	public FileConfiguration config;
	
	/**
	 * Used only when Database.Typ is FlatFiles. Each player name maps to "name;partner", so one
	 * couple takes two keys that point at each other.
	 */
	public File flatfile;
	public FileConfiguration flatfileconfig;
	
	/**
	 * Filled from Bukkit's services manager. perms is only read while permissionsIsValid is true,
	 * and econ only while economyIsValid is true.
	 */
	public static Permission perms = null;
	public static Economy econ = null;
	public Logger log;
	/**
	 * This and plThatSendMarryReq hold the single pending proposal. HandleMarryRequest overwrites
	 * both before any check runs, so a later request replaces an earlier one. A refusal, accept
	 * and deny clear both.
	 */
	public Player plThatGetMarryReq = null;
	public Player plThatSendMarryReq = null;
	
	/**
	 * Setup copies these from the Database.* keys. dbTyp becomes MySQL or FlatFiles and stays
	 * empty for any other value. With it empty, every storage dispatcher returns true without
	 * sending a message.
	 */
	public String dbUser="";
	public String dbPass="";
	public String dbHost="";
	public int dbPort=0;
	public String dbName="";
	public String dbTyp="";
	public String dbUrl="";
	/**
	 * Opened once by firstDBStart and shared by every query until onDisable closes it.
	 */
	public Connection conn;
	
	/**
	 * Setup sets these from config. Handlers branch on them and do not read the config again.
	 */
	public Boolean permissionsIsValid = false;
	public Boolean economyIsValid = false;
	public Boolean genderIsValid = false;

	@Override
	public void onEnable() {
		// Must be set before firstRun, which checks whether this file exists, and before loadYamls
		// reads it.
		configFile = new File(getDataFolder(), "config.yml");
		log = this.getLogger();
		log.info("Marriage has been enabled!");
		
		// Only logs the result of the version check; nothing later depends on it.
		checkForUpdate();
		
		try {
			firstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A fresh configuration is needed here because firstRun only builds one when the file is
		// missing. loadYamls then fills it from disk, so both paths end with the saved values.
		config = new YamlConfiguration();
        loadYamls();
        // Must follow loadYamls, because Setup reads the Enable flags and Database keys from the
        // loaded config.
        Setup();
 	}
	
	private void checkForUpdate() {
		log.info("Checking for new version.");
		
    	String site = "http://updates.example/marriage/version.txt";
    	// The download is stored in the plugin's own folder under plugins, and getVersion reads it
    	// back from there.
    	String tempFile = "plugins" + File.separator + "marriage" + File.separator + "version.txt";
    	boolean isValid = downloadFile(site, tempFile);
    	
    	if (isValid) {
    		String latest = getVersion(tempFile);
    		String actual = "1.3.1";
        	// The remote text is compared with the built-in version string, ignoring case. Any
        	// difference, not only a newer number, is logged as outdated.
        	if (latest.equalsIgnoreCase(actual)) {
        		 log.info("Plugin is up-2-date");
        	}
        	else {
        		log.info("Plugin is outdated. Please update to the newest version.");
        	}
    	}
    	else {
    		log.info("Couldnt download version info. Please try it again later.");
    	}
	}
	
	/**
	 * Reads every line and keeps the last one. It returns an empty string for an empty file and
	 * null when the file cannot be opened or read.
	 */
	private String getVersion(String tempFile) {
		try {
    		FileInputStream fstream = new FileInputStream(tempFile);
    		DataInputStream in = new DataInputStream(fstream);
    		BufferedReader br = new BufferedReader(new InputStreamReader(in));
    		String line;
    		String version = "";
    		while ((line = br.readLine()) != null)   {
      			version = line;
    		}
    		in.close();
    		br.close();
    		return version;
    	}
    	catch(Exception e) {
    		return null;
    	}
	}
	
	/**
	 * Streams the URL body into tempFile. It returns true once the whole body is written, and
	 * false on any IOException from the connection or the file.
	 */
	private boolean downloadFile(String site, String tempFile) {
		try {
        	BufferedInputStream in = new BufferedInputStream(new URL(site).openStream());
        	// The parent folders are created first, because FileOutputStream fails when they don't
        	// exist.
        	new File(tempFile).getParentFile().mkdirs();
        	FileOutputStream fout = new FileOutputStream(tempFile);
        	final byte data[] = new byte[1024];
        	int count;
        	// read returns -1 at end of stream. Only count bytes are written, so a short last
        	// chunk, say 300 bytes, is copied without the stale rest of the buffer.
        	while ((count = in.read(data, 0, 1024)) != -1) {
        		fout.write(data, 0, count);
        	}
        	in.close();
        	fout.close();
        	return true;
		}
		catch(IOException e) {
			return false;
		}
	}

	@Override
	public void onDisable() {
		// Settings are saved on every disable, whatever storage type is in use.
		saveYamls();
		// Only the MySQL type holds a connection. Any other dbTyp value, FlatFiles included, takes
		// the flat-file save instead.
		if (dbTyp.equalsIgnoreCase("mysql")) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		else {
			saveFlatFile();
		}
		log.info("Marriage has been disabled.");
	}
		
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String [ ]args)
	{	
		Player player = null;
		if (sender instanceof Player) {
			player = (Player)sender;
		}
		
		if(cmd.getName().equalsIgnoreCase("marry")){
			// Subcommands take at most three arguments; more are refused before anything else is
			// checked.
			if (args.length > 3) {
				sender.sendMessage(ChatColor.RED + "Too many arguments!");
				return true;
			}
			// A bare /marry shows the help text to anyone, console included. Every other form
			// below needs a player.
			if (args.length == 0) {
				return CommandList(sender);
			}
			if (player == null) {
				sender.sendMessage("this command can only be run by a player");
				return true;
			}
			else if (player!=null){
				return HandleSenderCommand(sender, args, player);
			}
		}
		// Returning false for other commands lets Bukkit show the command's usage.
		return false;
		
	}

	/**
	 * Dispatches on the storage type. For any other type it returns true and sends nothing.
	 */
	private boolean HandleMarryList(CommandSender sender) throws SQLException {
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleListMySQL(sender);
		}
		else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleListFlatFiles (sender); 
		}
		return true;
	}

	/**
	 * Sends one chat line per stored row, in the form "playerA + playerB", in whatever order the
	 * query returns them.
	 */
	private boolean HandleListMySQL(CommandSender sender) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		}
		catch(SQLException e) {
			e.printStackTrace();
			return true;
		}
		finally {
			while (rs.next()) { 
				sender.sendMessage(ChatColor.GREEN + rs.getString(1) + " + " + rs.getString(2));
			}
		}
		return true;
	}

	/**
	 * Reads the raw YAML text of dataStorage.yml rather than flatfileconfig. It relies on every
	 * change having been saved, which each flat-file mutation does through saveFlatFile.
	 */
	private boolean HandleListFlatFiles(CommandSender sender) {
		try {
			FileInputStream fstream = new FileInputStream("plugins" + File.separator + "marriage" + File.separator + "dataStorage.yml");
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			String placeholder = "";
			int count = 1;

			// Every couple is stored as two consecutive entries, one per partner
			while ((line = br.readLine()) != null)   {
				// The key is the text before the first colon. For example, the line "PlayerOne:
				// PlayerOne;PlayerTwo" yields PlayerOne.
				String[] split = line.split(":");
				String couple = split[0];
				if (count == 1) {
					placeholder = placeholder + couple + " + ";
				}
				// Worked example: the lines for PlayerOne and then PlayerTwo give "PlayerOne + "
				// and then "PlayerOne + PlayerTwo". count goes to 0 and then back to 1 at the line
				// below. A trailing odd line is never sent.
				if (count == 2) {
					placeholder = placeholder + couple;
					sender.sendMessage(ChatColor.GREEN + placeholder);
					placeholder = "";
					count = 0;
				}
      			count++;
    		}
			in.close();
			return true;
    	}
    	catch (Exception e) {
    		System.err.println("Error: " + e.getMessage());
			 return true;
    	}
	}

	/**
	 * Takes the player from the sender and dispatches on the storage type. onCommand has already
	 * ensured the sender is a player.
	 */
	private boolean HandleMarryDivorce(CommandSender sender) throws SQLException {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player)sender;
		}
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleDivorceMySQL(sender, player);
		}
		else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleDivorceFlatFiles (sender, player); 
		}
		return true;
	}

	
	/**
	 * With the economy on, an unmarried player is answered before the divorce fee is withdrawn.
	 */
	private boolean HandleDivorceFlatFiles(CommandSender sender, Player player) {
		if (economyIsValid) {
			if (flatfileconfig.getString(player.getName()) == null) {
				sender.sendMessage(ChatColor.RED + "You are not married.");
				return true;
			}
			// The divorce price comes from config and is withdrawn through Vault. On failure
			// nothing in storage changes.
			double money = config.getDouble("Economy.Divorce.Price");
			EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
			if(r.transactionSuccess()) {
				sender.sendMessage(String.format(ChatColor.RED + "You paid %s and now have %s left.", econ.format(r.amount), econ.format(r.balance)));
				
				try {
	    			 // The stored value is "self;partner", so split[1] is the partner. Both keys
	    			 // are cleared and saved together, so neither side keeps a one-sided entry.
	    			 String player1 = flatfileconfig.getString(player.getName());
	    			 String[] split = player1.split(";");
	    			 String p2 = split[1];
	    			 flatfileconfig.set(player.getName(), null);
	    			 flatfileconfig.set(p2, null);
	    			 saveFlatFile();
	    			 Player otherPlayer = getServer().getPlayer(p2);
	    			 if (otherPlayer != null) {
	    				 otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " divorced the marriage.");
	    			 }
	    			 sender.sendMessage(ChatColor.GREEN + "You are now Single!");
	    			 return true;
	    		 }
	    		 catch (Exception e) {
	    			 sender.sendMessage(ChatColor.RED + "You are not married.");
	    			 return true;
	    		 }
			}
			else {
				sender.sendMessage(String.format(ChatColor.RED + "You don t have enough money to divorce your marriage."));
			    return true;
			}
			
		}
		else if (!economyIsValid)	{
			// Without the economy there is no null pre-check. A missing entry makes split throw,
			// and the catch answers "You are not married."
			try {
    			 String player1 = flatfileconfig.getString(player.getName());
    			 String[] split = player1.split(";");
    			 String p2 = split[1];
    			 flatfileconfig.set(player.getName(), null);
    			 flatfileconfig.set(p2, null);
    			 saveFlatFile();
    			 Player otherPlayer = getServer().getPlayer(p2);
    			 if (otherPlayer != null) {
    				 otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " divorced the marriage.");
    			 }
    			 sender.sendMessage(ChatColor.GREEN + "You are now Single!");
    			 return true;
    		}
    		catch(Exception e) {
    			 sender.sendMessage(ChatColor.RED + "You are not married.");
    			 return true;
    		}
		}
		return true;
	}

	/**
	 * With the economy on, it checks the player is in some row before charging, then hands over to
	 * HandleDivorceMySQLDelete. That method scans the table again to delete the row.
	 */
	private boolean HandleDivorceMySQL(CommandSender sender, Player player) throws SQLException {
		if (economyIsValid) {
			ResultSet rs = executeStatement("SELECT playerA, playerB from marriage_couples");
			boolean married = false;
			while (rs.next()) {
				// The flag accumulates across all rows, and names match ignoring case in either
				// column.
				married = married || player.getName().equalsIgnoreCase(rs.getString(1)) || player.getName().equalsIgnoreCase(rs.getString(2));
			}
			if (!married) {
				sender.sendMessage(ChatColor.RED + "You are not Married.");
				return true;
			}
			double money = config.getDouble("Economy.Divorce.Price");
			EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
			
			if(r.transactionSuccess()) {
				sender.sendMessage(String.format(ChatColor.RED + "You paid %s and now have %s left.", econ.format(r.amount), econ.format(r.balance)));
				return HandleDivorceMySQLDelete(player, sender);
			}
			else {
				sender.sendMessage(String.format(ChatColor.RED + "You dont have enough money to divorce your marriage."));
				return true;
			}
		}
		else if (!economyIsValid) {		
			return HandleDivorceMySQLDelete(player, sender);
		}
		return true;
	}

	/**
	 * Deletes the first row where the player appears and tells the partner, if online. If no row
	 * matches, it answers "You are not Married."
	 */
	private boolean HandleDivorceMySQLDelete(Player player, CommandSender sender) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			while (rs.next()) { 
				// Which column matched decides both the DELETE condition and which column holds
				// the partner's name.
				if (player.getName().equalsIgnoreCase(rs.getString(1))) {
					String statement = "DELETE FROM `marriage_couples` WHERE `playerA` = ?";
					PreparedStatement prepareStatement = conn.prepareStatement(statement);
					prepareStatement.setString(1, player.getName());
					prepareStatement.execute();
					Player otherPlayer = getServer().getPlayer(rs.getString(2));
					if (otherPlayer != null) {
						otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " divorced the marriage.");
					}
					sender.sendMessage(ChatColor.GREEN + "You are now Single!");
					return true;
				}
				else if (player.getName().equalsIgnoreCase(rs.getString(2))) {
					String statement = "DELETE FROM `marriage_couples` WHERE `playerB` = ?";
					PreparedStatement prepareStatement = conn.prepareStatement(statement);
					prepareStatement.setString(1, player.getName());
					prepareStatement.execute();
					Player otherPlayer = getServer().getPlayer(rs.getString(1));
					if (otherPlayer != null) {
						otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " divorced the marriage.");
					}
					sender.sendMessage(ChatColor.GREEN + "You are now Single!");
					return true;
				}
			}
		}
		sender.sendMessage(ChatColor.RED + "You are not Married.");
		return true;
	}

	/**
	 * Casts the sender and dispatches on the storage type, like the divorce dispatcher.
	 */
	private boolean HandleMarryTP(CommandSender sender) throws SQLException {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player)sender;
		}
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleTpMySQL(sender, player);
		}
		else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleTpFlatFiles (sender, player); 
		}
		return true;
	}

	/**
	 * Teleports a married player to an online partner, charging the teleport price first when the
	 * economy is on.
	 */
	private boolean HandleTpFlatFiles(CommandSender sender, Player player) {
		String player1 = flatfileconfig.getString(player.getName());
		try {
			// A player with no entry gets null here, so isEmpty throws and the catch answers "You
			// are not Married." An empty stored string returns without any message.
			if (player1.isEmpty()) {
				return true;
			}
			String[] split = player1.split(";");
			String p2 = split[1];
			Player otherPlayer = getServer().getPlayer(p2);
			// The partner must be online before any fee is withdrawn. An offline partner costs
			// nothing.
			if(Bukkit.getPlayer(p2) != null) {
				if (economyIsValid) {
					double money = config.getDouble("Economy.Teleport.Price");
					EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
					if(r.transactionSuccess()) {
						sender.sendMessage(String.format(ChatColor.GREEN + "You paid %s and now have %s left.", econ.format(r.amount), econ.format(r.balance)));
						sender.sendMessage(ChatColor.GREEN + "Teleporting to " + p2 + "...");
						Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
						return true;
					}
					else {
						sender.sendMessage(String.format(ChatColor.RED + "You dont have enough money to use the teleport."));
						return true;
					}
				}
				else if (!economyIsValid) {
					sender.sendMessage(ChatColor.GREEN + "Teleporting to " + p2 + "...");
					Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
					return true;
				}
			}
			else {
				sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
				return true;
			}
		}
		catch (Exception e) {
			sender.sendMessage(ChatColor.RED + "You are not Married.");
			return true;
		}
		return true;
	}

	/**
	 * Uses the first row that contains the player in either column. The other column names the
	 * partner, who must be online before any fee is taken.
	 */
	private boolean HandleTpMySQL(CommandSender sender, Player player) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			while (rs.next()) { 
				if (player.getName().equalsIgnoreCase(rs.getString(1))) {
					Player otherPlayer = getServer().getPlayer(rs.getString(2));
					if(otherPlayer != null) {
						if (economyIsValid) {
							double money = config.getDouble("Economy.Teleport.Price");
							EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
							if(r.transactionSuccess()) {
								sender.sendMessage(String.format(ChatColor.RED + "You paid %s and now have %s left.", econ.format(r.amount), econ.format(r.balance)));
								sender.sendMessage(ChatColor.GREEN + "Teleporting to " + rs.getString(2) + "...");
								Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
								return true;
							}
							else {
								sender.sendMessage(String.format(ChatColor.RED + "You dont have enough money to use the teleport."));
								return true;
							}
						}
						else if (!economyIsValid) {
							sender.sendMessage(ChatColor.GREEN + "Teleporting to " + rs.getString(2) + "...");
							Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
							return true;
						}
					}
					else {
						sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
						return true;
					}
				}
				else if (player.getName().equalsIgnoreCase(rs.getString(2))) {
					Player otherPlayer = getServer().getPlayer(rs.getString(1));
					if(otherPlayer != null) {
						if (economyIsValid) {
							double money = config.getDouble("Economy.Teleport.Price");
							EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
							if(r.transactionSuccess()) {
								sender.sendMessage(String.format(ChatColor.RED + "You paid %s and now have %s left.", econ.format(r.amount), econ.format(r.balance)));
								sender.sendMessage(ChatColor.GREEN + "Teleporting to " + rs.getString(1) + "...");
								Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
								return true;
							}
							else {
								sender.sendMessage(String.format(ChatColor.RED + "You dont have enough money to use the teleport."));
								return true;
							}
						}
						else if (!economyIsValid) {
							sender.sendMessage(ChatColor.GREEN + "Teleporting to " + rs.getString(1) + "...");
							Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
							return true;
						}
					}
					else {
						sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
						return true;
					}
				}
			}
		}
		sender.sendMessage(ChatColor.RED + "You are not Married.");
		return true;
	}

	/**
	 * The otherPlayer argument isn't passed on. Both accept handlers work only from the two
	 * pending-proposal fields.
	 */
	private boolean HandleMarryAccept(CommandSender sender, Player otherPlayer) throws SQLException {
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleAcceptMySQL(sender);
		}
		else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleAcceptFlatFiles (sender); 
		}
		return true;
	}

	/**
	 * Accepts the pending proposal if the sender is its target and the proposer has no entry yet.
	 */
	private boolean HandleAcceptFlatFiles(CommandSender sender) {
		 try {
    		 String player1 = flatfileconfig.getString(plThatSendMarryReq.getName());
    		 // With no pending proposal, plThatSendMarryReq is null and getName throws. The catch
    		 // turns that into "You have no marry requests."
    		 if (player1==null && sender.getName() != plThatSendMarryReq.getName() && sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
    			 // Writes both mirrored "self;partner" entries and saves them, which is the format
    			 // that divorce, tp and list read back.
    			 flatfileconfig.set(plThatSendMarryReq.getName(), plThatSendMarryReq.getName()+";"+plThatGetMarryReq.getName());
    			 flatfileconfig.set(plThatGetMarryReq.getName(), plThatGetMarryReq.getName()+";"+plThatSendMarryReq.getName());
    			 saveFlatFile();
    			 sender.sendMessage(ChatColor.GREEN + "Accepted " + plThatSendMarryReq.getName() + " marriage proposal.");
     			 plThatSendMarryReq.sendMessage(ChatColor.GREEN + plThatGetMarryReq.getName() + " accepted your marriage proposal.");
     			 // Clearing both fields ends the proposal, so a repeated accept finds no request.
     			 plThatSendMarryReq = null;
     			 plThatGetMarryReq = null;
     			 return true;
    		}
    		else {
    			sender.sendMessage(ChatColor.RED + "You have no marry requests.");
                return true;
    		}
    	}
    	catch(Exception e) {
    		sender.sendMessage(ChatColor.RED + "You have no marry requests.");
            return true;
    	}
	}

	/**
	 * Refuses if the sender already has a row. Otherwise, if the sender is the pending target, it
	 * inserts the couple and clears the proposal.
	 */
	private boolean HandleAcceptMySQL(CommandSender sender) throws SQLException {
		Player player = null;
		if (sender instanceof Player) {
			player = (Player)sender;
		}
		
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			while (rs.next()) { 
				// A sender who is already married is told they have no requests rather than that
				// they are married.
				if(player.getName().equalsIgnoreCase(rs.getString(1)) || player.getName().equalsIgnoreCase(rs.getString(2))) {
	    			sender.sendMessage(ChatColor.RED + "You have no marry requests.");
	                return true;
	    		}
			}
		}
		 try {
			 // With no pending proposal, plThatGetMarryReq is null. The exception is caught by the
			 // outer catch, which answers "You have no marry requests."
			 if(sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
				 try {
		    		 String statement = "INSERT INTO `marriage_couples` VALUES (`id`, ?, ?)";
		    		 PreparedStatement prepareStatement = conn.prepareStatement(statement);
		    		 // The accepting player goes into playerA and the proposer into playerB.
		    		 // Divorce and tp check both columns, so the order doesn't matter to them.
		    		 prepareStatement.setString(1, player.getName());
		    		 prepareStatement.setString(2, plThatSendMarryReq.getName());
		    		 prepareStatement.execute();

		    		 sender.sendMessage(ChatColor.GREEN + "Accepted " + plThatSendMarryReq.getName() + " marriage proposal.");
		     		 plThatSendMarryReq.sendMessage(ChatColor.GREEN + plThatGetMarryReq.getName() + " accepted your marriage!");
		     		 plThatSendMarryReq = null;
		     		 plThatGetMarryReq = null;
		     		 return true;
		    	}
		    	catch (SQLException e) {
		    		e.printStackTrace();
		    		sender.sendMessage(ChatColor.RED + "You are not Married.");
		            return true;
		    	}
			 }
			 else {
				sender.sendMessage(ChatColor.RED + "You have no marry requests.");
				return true;
			}
		}
		catch (Exception e) {
			sender.sendMessage(ChatColor.RED + "You have no marry requests.");
            return true;
		}
	}

	private boolean HandleMarryDeny(CommandSender sender) throws SQLException {
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleDenyMySQL(sender);
		}
		else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleDenyFlatFiles (sender); 
		}
		return true;
	}

	/**
	 * A married sender is answered first. A query failure is only printed, and the
	 * pending-proposal check still runs.
	 */
	private boolean HandleDenyMySQL(CommandSender sender) {
		try {
			ResultSet rs = executeStatement("SELECT playerA, playerB from marriage_couples");
			while (rs.next()) { 
				if(sender.getName().equalsIgnoreCase(rs.getString(1)) || sender.getName().equalsIgnoreCase(rs.getString(2))) {
					sender.sendMessage(ChatColor.RED + "You have no requests.");
                    return true;
				}
			}
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		// The null check keeps this path from throwing when nothing is pending. Only the pending
		// target can deny.
		if(plThatGetMarryReq != null && sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
			sender.sendMessage(ChatColor.RED + "Denied " + plThatSendMarryReq.getName() + "s marriage proposal.");
 			plThatSendMarryReq.sendMessage(ChatColor.RED + plThatGetMarryReq.getName() + " denied your marriage proposal.");
 			plThatSendMarryReq = null;
 			plThatGetMarryReq = null;
 			return true;
		}
		else {
			sender.sendMessage(ChatColor.RED + "You have no requests.");
            return true;
		}
	}

	private boolean HandleDenyFlatFiles(CommandSender sender) {
		 try {
			 String player1 = flatfileconfig.getString(sender.getName());
    		 // Same conditions as the flat-file accept, except the sender's own entry is the one
    		 // checked. With nothing pending, getName on null throws and the catch gives "You have
    		 // no requests."
    		 if (player1==null && sender.getName() != plThatSendMarryReq.getName() && sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
    			 sender.sendMessage(ChatColor.RED + "Denied " + plThatSendMarryReq.getName() + "s marriage proposal.");
     			 plThatSendMarryReq.sendMessage(ChatColor.RED + plThatGetMarryReq.getName() + " denied your marriage proposal.");
     			 plThatSendMarryReq = null;
     			 plThatGetMarryReq = null;
     			 return true;
    		}
    		else {
    			sender.sendMessage(ChatColor.RED + "You have no requests.");
                return true;
    		}
    	}
    	catch(Exception e) {
    		sender.sendMessage(ChatColor.RED + "You have no requests.");
            return true;
    	}
	}

	/**
	 * The pending fields are set here, before any check. Each refusal further down has to clear
	 * them again.
	 */
	private boolean HandleMarryRequest(Player player, Player otherPlayer, CommandSender sender, String[] args) throws SQLException {
		plThatSendMarryReq = player;
		// Resolved from args[0] again, the same lookup as otherPlayer in HandleSenderCommand.
		// HandleSenderCommand has already checked that this player is online.
		plThatGetMarryReq = getServer().getPlayer(args[0]);
		
		if (dbTyp.equalsIgnoreCase("MySQL")) {
			return HandleRequestMySQL(sender, player, otherPlayer);
		}
		else if (dbTyp.equalsIgnoreCase("FlatFiles")) {
			return HandleRequestFlatFiles (sender, otherPlayer, player); 
		}
		return true;
	}

	/**
	 * Checks run in order: either party already married, proposing to oneself, paying the fee,
	 * then gender. The first failing check answers and returns.
	 */
	private boolean HandleRequestMySQL(CommandSender sender, Player player, Player otherPlayer) throws SQLException {
		ResultSet rs = null;
		try {
			rs = executeStatement("SELECT playerA, playerB from marriage_couples");
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			// One scan covers both people. A match on either the proposer or the target gives the
			// same "already Married" message to the sender.
			while (rs.next()) { 
				if(plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(1)) || plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(2)) || 
					plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(1)) || plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(2))) {
	    			sender.sendMessage(ChatColor.RED + "You are already Married! Type /marry divorce to revoke your Marriage.");
	    			plThatSendMarryReq = null;
	    			plThatGetMarryReq = null;
	                return true;
	    		}
			}
		}
		// Compares names ignoring case, so a player naming themselves in any letter case is
		// refused.
		if(sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())){
			sender.sendMessage(ChatColor.RED + "You can\u00b4t marry yourself!");
			plThatSendMarryReq = null;
			plThatGetMarryReq = null;
			return true;
		}
		
		// The gender check and the proposal message run only after HandleRequestEconomy returns
		// true, that is, economy off or the fee paid.
		if(HandleRequestEconomy(player, sender)) {
			return HandleRequestGender(player, otherPlayer, sender);	
		}
		return true;
	}

	/**
	 * Runs the same checks as the MySQL version, but reads each party's entry from flatfileconfig.
	 */
	private boolean HandleRequestFlatFiles(CommandSender sender, Player otherPlayer, Player player) {
		String player1;
		try {
			// A player with no entry gets null, isEmpty throws, and the empty catch lets the
			// request go on. A non-empty entry means already married.
			player1 = flatfileconfig.getString(plThatSendMarryReq.getName());
			if (!player1.isEmpty()) {
				sender.sendMessage(ChatColor.RED + "You are already Married! Type /marry divorce to revoke your Marriage.");
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			}
		}
		catch (Exception e) {}
		try {
			// Same test for the target. Unlike the MySQL version, a married target is named in the
			// reply.
			String player2 = flatfileconfig.getString(otherPlayer.getName());
			if (!player2.isEmpty()) {
				sender.sendMessage(ChatColor.RED + otherPlayer.getName() + " is already Married!");
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			}
		}
		catch (Exception e) {}
		if(sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())){
			sender.sendMessage(ChatColor.RED + "You can\u00b4t marry yourself!");
			plThatSendMarryReq = null;
			plThatGetMarryReq = null;
			return true;
		}
		
		if(HandleRequestEconomy(player, sender)) {
			return HandleRequestGender(player, otherPlayer, sender);	
		}
		return true;
	}

	/**
	 * Returns true when the economy is off or the marriage price was withdrawn. On failure it
	 * clears the pending proposal and returns false, which stops the caller.
	 */
	private boolean HandleRequestEconomy(Player player, CommandSender sender) {
		if (economyIsValid) {
			double money = config.getDouble("Economy.Marriage.Price");
			EconomyResponse r = econ.withdrawPlayer(player.getName(), money);
			if(r.transactionSuccess()) {
				sender.sendMessage(String.format(ChatColor.RED + "You paid %s and now have %s left.", econ.format(r.amount), econ.format(r.balance)));
				return true;
			}
			else {
				sender.sendMessage(String.format(ChatColor.RED + "You don t have enough money to marry."));
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
                return false;
			}
		}
		return true;
	}

	/**
	 * A proposal is sent only when the two gender strings differ, ignoring case. GetGender returns
	 * "no gender" when it cannot read a file, and a target without one is answered so first.
	 */
	private boolean HandleRequestGender(Player player, Player otherPlayer, CommandSender sender) {
		if (genderIsValid) {
			// On success the pending fields stay set, so a later accept or deny by the target can
			// find this proposal.
			String genderP1 = GetGender(player);
			String genderP2 = GetGender(otherPlayer);
			
			if(genderP2.equals("no gender")) {
				sender.sendMessage(ChatColor.RED + otherPlayer.getName() + " has no gender yet.");
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
                return true;
			}
			if(!genderP1.equalsIgnoreCase(genderP2)) {
				sender.sendMessage(ChatColor.GREEN + "Marriage proposal send to " + otherPlayer.getName());
				otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " wants to marry you. Type /marry accept or /marry deny.");
				return true;
			}
			else {
				sender.sendMessage(ChatColor.RED + "Sorry! Gay marriage is here forbidden.");
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
                return true;
			}
		}
		else if (!genderIsValid) {
			sender.sendMessage(ChatColor.GREEN + "Marriage proposal send to " + otherPlayer.getName());
			otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " wants to marry you. Type /marry accept or /marry deny.");
			return true;
		}
		return false;
	}

	/**
	 * Reads plugins/Gender/<name>.yml and returns the trimmed text after the first colon of its
	 * last line. For example, "gender: female" gives "female". An empty file gives "".
	 */
	private String GetGender(Player player) {
		try {
			FileInputStream fstream = new FileInputStream("plugins" + File.separator + "Gender" + File.separator + player.getName() + ".yml");
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
    		String line;
			String gender = "";
			while ((line = br.readLine()) != null)   {
				// A line without a colon makes split[1] throw. That is caught below, along with a
				// missing file, and "no gender" is returned.
				String[] split = line.split(":");
				gender = split[1].trim();
    		}
			in.close();
			return gender;
		}
    	catch (Exception e) {
    		System.err.println("Error: " + e.getMessage());
			return "no gender";
		}
	}
	
	private void Setup() {
		if (config.getBoolean("Permissions.Enable")) {
			// The flag is set before the lookup and does not depend on whether a provider was
			// found.
			permissionsIsValid = true;
			setupPermissions();
		}
		
		if (config.getBoolean("Economy.Enable")) {
			// Unlike permissions, the economy switch is the lookup's result, so it stays false
			// when Vault or an economy provider is missing.
			economyIsValid = setupEconomy();
		}
		
		if (config.getBoolean("Gender.Enable")) {
			genderIsValid = true;
		}
		
		if (config.getString("Database.Typ").equalsIgnoreCase("MySQL")) {
			dbTyp = "MySQL";
			
			try {
				dbUser = config.getString("Database.Username");
				dbPass = config.getString("Database.Password");
				if (dbPass == null) {
					dbPass = "";
				}
				dbHost = config.getString("Database.Hostname");
				dbPort = config.getInt("Database.Port");
				dbName = config.getString("Database.Name");
				dbUrl = "jdbc:mysql://" + dbHost+ ":" + dbPort + "/" + dbName;
				// Opens the shared connection and creates the table. A failure is only printed,
				// with dbTyp already set to MySQL.
				firstDBStart();
			} 
			catch (SQLException e)  {
				e.printStackTrace();
			}
		}
		else if (config.getString("Database.Typ").equalsIgnoreCase("FlatFiles")) {
		    // flatFilesStartup creates the file if it is missing. The configuration is then
		    // replaced and loaded from disk, so it matches the file.
		    flatfile = new File(getDataFolder(), "dataStorage.yml");
		    flatFilesStartup();
		    flatfileconfig = new YamlConfiguration();
		    loadFlatFile();
		    // Set last, once the flat file is loaded, so the dispatchers never route here with a
		    // null configuration.
		    dbTyp = "FlatFiles";
		}
	}


	/**
	 * Fetches the Permission service registered with Bukkit and keeps its provider in the static
	 * perms field.
	 */
	private boolean setupPermissions() {
		RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
		perms = rsp.getProvider();
		return perms != null;
	}

	/**
	 * Returns false when no plugin named Vault is loaded or no Economy service is registered.
	 * Otherwise it stores the provider in econ and reports whether it is non-null.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null) {
			return false;
		}
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null) {
			return false;
		}
		econ = rsp.getProvider();
		return econ != null;
	}
	
	/**
	 * Load errors are only printed, which leaves flatfileconfig as it was before the call.
	 */
	private void loadFlatFile() {
	try {
	    flatfileconfig.load(flatfile);
	} catch (Exception e) {
	     e.printStackTrace();
	}
	}
	
	/**
	 * Every flat-file change calls this straight away, because the list command reads the file on
	 * disk, not the in-memory configuration.
	 */
	private void saveFlatFile() {
	 try {   
	        flatfileconfig.save(flatfile);
	} catch (IOException e) {
	    e.printStackTrace();
	}
	}
	
	/**
	 * Opens the connection kept in conn and runs USE before CREATE, so the couples table is
	 * created in dbName. IF NOT EXISTS makes this safe to repeat on every start.
	 */
	private void firstDBStart() throws SQLException {
	conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
	PreparedStatement useDB = conn.prepareStatement("USE "+ dbName);
	PreparedStatement createTableStatement = conn.prepareStatement("CREATE TABLE IF NOT EXISTS `marriage_couples` (`id` INTEGER not NULL AUTO_INCREMENT, `playerA` VARCHAR(50), `playerB` VARCHAR(50), PRIMARY KEY (id))");
	useDB.executeUpdate();
	useDB.close();
	createTableStatement.executeUpdate();
	createTableStatement.close();
	}
	
	/**
	 * Prepares and runs a query on the shared connection and returns its result set to the caller.
	 */
	private ResultSet executeStatement(String statement) throws SQLException {
		PreparedStatement prepareStatement = conn.prepareStatement(statement);
		return prepareStatement.executeQuery();
	}
	
	/**
	 * Runs only when dataStorage.yml is missing. It creates the data folder, copies the bundled
	 * resource there, and then saves a new empty configuration to that file.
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
	
	private void saveYamls() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Read errors are only printed, so config keeps whatever it held before the call.
	 */
	private void loadYamls() {
        try {
            config.load(configFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Runs only when config.yml is missing. It copies the bundled file, then builds the defaults
	 * below and saves them over it.
	 */
	private void firstRun() {
        if(!configFile.exists()){
            configFile.getParentFile().mkdirs();
            copy(getResource("config.yml"), configFile);
            config = new YamlConfiguration();
            // Defaults choose flat-file storage and turn permissions, economy and gender off. The
            // three prices are 10.00 each.
            config.set("Database.Typ", "FlatFiles");
            config.set("Database.Username", "root");
            config.set("Database.Password", "root");
            config.set("Database.Hostname", "localhost");
            config.set("Database.Port", 3306);
            config.set("Database.Name", "Minecraft");
            config.set("Permissions.Enable", false);
            config.set("Economy.Enable", false);
            config.set("Economy.Marriage.Price", 10.00);
            config.set("Economy.Divorce.Price", 10.00);
            config.set("Economy.Teleport.Price", 10.00);
            config.set("Gender.Enable", false);
            
            saveYamls();
        }
	}
    
	
	/**
	 * Copies the stream into the file in 1024-byte chunks and closes both ends. Any exception is
	 * printed and stops the copy.
	 */
	private void copy(InputStream in, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
	
	/**
	 * Prints the help text. The request and tp lines show the configured prices when the economy
	 * is on; a price of 10.0 appears as "(10.0 coins.)".
	 */
	private boolean CommandList(CommandSender sender) {
		sender.sendMessage(ChatColor.YELLOW + "Marriage v1.3 - commands");
		
		if (economyIsValid) {
			double money = config.getDouble("Economy.Marriage.Price");
			sender.sendMessage(ChatColor.AQUA + "/marry <Playername>" + ChatColor.WHITE + " - Send a Marry Request (" + money + " coins.)");
			double tpMoney = config.getDouble("Economy.Teleport.Price");
			sender.sendMessage(ChatColor.AQUA + "/marry tp" + ChatColor.WHITE + " - Teleport to your Partner (" + tpMoney + " coins.)");
		}
		else {
			sender.sendMessage(ChatColor.AQUA + "/marry <Playername>" + ChatColor.WHITE + " - Send Marry Request.");
			sender.sendMessage(ChatColor.AQUA + "/marry tp" + ChatColor.WHITE + " - Teleport to Married.");
		}
		sender.sendMessage(ChatColor.AQUA + "/marry list" + ChatColor.WHITE + " - list all Couples.");
		sender.sendMessage(ChatColor.AQUA + "/marry accept" + ChatColor.WHITE + " - accept a Marriage request.");
		sender.sendMessage(ChatColor.AQUA + "/marry deny" + ChatColor.WHITE + " - deny a Marriage request.");
		sender.sendMessage(ChatColor.AQUA + "/marry divorce" + ChatColor.WHITE + " - divorces a Marriage.");
		return true;
	}
	
	private boolean HandleSenderCommand(CommandSender sender, String[] args, Player player) {
		// Looked up before the subcommand is known. For keywords such as accept, this is null
		// unless some online player has that name.
		Player otherPlayer = getServer().getPlayer(args[0]);
		
		// Keywords are tested first, ignoring case, so an online player named "list" or "tp" can't
		// be proposed to with /marry <name>.
		if (args[0].equalsIgnoreCase("accept")) {
			try {
				return HandleMarryAccept(sender, otherPlayer);
			} catch (SQLException e) {
				sender.sendMessage(ChatColor.RED + "You have no requests.");
	            return true;
			}
		}
		else if (args[0].equalsIgnoreCase("deny")) {
			try {
				return HandleMarryDeny(sender);
			} catch (SQLException e) {
				sender.sendMessage(ChatColor.RED + "You have no requests.");
	            return true;
			}
		}
		else if (args[0].equalsIgnoreCase("tp")) {
			// With permissions on, tp needs the node marriage.tp. With them off, any player may
			// use it.
			if (permissionsIsValid) {
				if (!perms.has(sender, "marriage.tp")) {
					sender.sendMessage(ChatColor.RED + "You dont have permissions to use this command.");
		            return true;
				}
				else {
					try {
						return HandleMarryTP(sender);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			else if (!permissionsIsValid) {
				try {
					return HandleMarryTP(sender);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		else if (args[0].equalsIgnoreCase("divorce")) {
			try {
				return HandleMarryDivorce(sender);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		else if (args[0].equalsIgnoreCase("list")) {
			if (permissionsIsValid) {
				if (!perms.has(sender, "marriage.list")) {
					sender.sendMessage(ChatColor.RED + "You dont have permissions to use this command.");
		            return true;
				}
				else {
					try {
						return HandleMarryList(sender);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
			else if (!permissionsIsValid) {
				try {
					return HandleMarryList(sender);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			// The && chain only calls Bukkit.getPlayer(args[0]) when args.length is 1. An unknown
			// name then makes isOnline throw, and the catch below answers "The player is not
			// online."
			if((!permissionsIsValid && args.length ==1 && (Bukkit.getPlayer(args[0]).isOnline())) || (permissionsIsValid && perms.has(sender, "marriage.request") && args.length ==1 && (Bukkit.getPlayer(args[0]).isOnline()))) {
				try {
					return HandleMarryRequest(player, otherPlayer, sender, args);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			else if(!permissionsIsValid) {
				sender.sendMessage(ChatColor.RED + "Unknown command.");
	            return true;
			}
			else if(permissionsIsValid) {
				sender.sendMessage(ChatColor.RED + "You dont have the Permissions to use this command.");
	            return true;
			}
	    } catch (Exception e) {
			sender.sendMessage(ChatColor.RED + "The player is not online.");
			return true;
		}
		sender.sendMessage(ChatColor.GREEN + "Unknown command.");
        return true;
	}
	
}
