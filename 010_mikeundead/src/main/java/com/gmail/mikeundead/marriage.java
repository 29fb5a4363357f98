/*
 * Provides a marriage feature for a Bukkit server: a player proposes with /marry <name>, the
 * target accepts or denies, and married pairs can divorce or teleport to each other. onEnable
 * writes a default config.yml on first start, loads it, optionally looks up a Vault Permission
 * provider, and then picks a storage backend from Database.Typ. That backend is either a MySQL
 * table of couples reached over one shared JDBC connection, or a YAML flat file that maps each
 * player name to "self;partner". onCommand parses the subcommand and dispatches to the Handle*
 * methods, and each of those branches on dbTyp. Only one proposal is pending at a time, held in
 * two shared Player fields that the request handler sets and the accept and deny handlers read and
 * clear.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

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

public class marriage extends JavaPlugin {
	
	/**
	 * Path and parsed contents of config.yml. configFile must be set before firstRun, which tests
	 * whether the file exists.
	 */
	public File configFile;
	public FileConfiguration config;
	/**
	 * Set only when Database.Typ selects FlatFiles; otherwise both stay null, and onDisable relies
	 * on that to skip saving the flat file.
	 */
	public File flatfile;
	public FileConfiguration flatfileconfig;
	/**
	 * Static Vault provider, filled by setupPermissions only when Permissions.Enable is true;
	 * onCommand consults it only while permissionsIsValid is true.
	 */
	public static Permission perms = null;
	public Logger log;
	/**
	 * The pending pair is set by every /marry <name> that reaches HandleMarryRequest. A new
	 * proposal therefore replaces any earlier one, and a refusal, accept or deny clears both fields.
	 */
	public Player plThatGetMarryReq = null;
	public Player plThatSendMarryReq = null;
	public String dbUser = "";
	public String dbPass = "";
	public String dbHost = "";
	public int dbPort = 0;
	public String dbName = "";
	/**
	 * Either "MySQL" or "FlatFiles" once onEnable has matched Database.Typ. If neither matches it
	 * stays "", and every handler then falls through to its final return true without acting.
	 */
	public String dbTyp = "";
	public String dbUrl = "";
	/**
	 * The one connection opened by firstDBStart, used by executeStatement and by every insert and
	 * delete.
	 */
	public Connection conn;
	/**
	 * Becomes true as soon as Permissions.Enable is true, before the provider lookup runs and
	 * whatever that lookup returns.
	 */
	public Boolean permissionsIsValid = false;
	
	@Override
	public void onEnable() {
		
		configFile = new File(getDataFolder(), "config.yml");
		log = getLogger();
		log.info("Marriage has been enabled!");
		
		// firstRun creates the config on first start; any exception is printed and startup goes
		// on.
		try {
			firstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A fresh YamlConfiguration replaces whatever firstRun built, so config is whatever
		// loadYamls then reads from disk.
		config = new YamlConfiguration();
		loadYamls();
		
		if(config.getBoolean("Permissions.Enable") == true) {
			permissionsIsValid = true;
			setupPermissions();
		}
		
		// The comparison ignores case, so "mysql" in the config also selects this branch.
		if(config.getString("Database.Typ").equalsIgnoreCase("MySQL")) {
			dbTyp = "MySQL";
			
			try {
				
				dbUser = config.getString("Database.Username");
				dbPass = config.getString("Database.Password");
				// getString returns null for a missing key; the null is turned into "" before it
				// is passed to DriverManager.
				if(dbPass == null) {
					dbPass = "";
				}
				dbHost = config.getString("Database.Hostname");
				dbPort = config.getInt("Database.Port");
				dbName = config.getString("Database.Name");
				dbUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName;
				// Opens the connection and ensures the table exists. A failure is only printed,
				// and dbTyp stays "MySQL".
				firstDBStart();
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		} else if(config.getString("Database.Typ").equalsIgnoreCase("FlatFiles")) {
			// Order matters here: the path is set first, flatFilesStartup creates the file if it
			// is absent, and only then is a new configuration loaded from that file.
			flatfile = new File(getDataFolder(), "dataStorage.yml");
			flatFilesStartup();
			flatfileconfig = new YamlConfiguration();
			loadFlatFile();
			dbTyp = "FlatFiles";
		}
	}

	/**
	 * Fetches the registered Vault Permission service and stores its provider in perms. The
	 * returned flag reports whether a provider was found, but onEnable ignores it.
	 */
	private boolean setupPermissions() {
		RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
	    perms = rsp.getProvider();
	    
	    if(perms != null) {
	    	return true;
	    } else {
	    	return false;
	    }
	}

	/**
	 * Acts only when the file is absent. It copies the bundled dataStorage.yml, then overwrites
	 * that copy with an empty YAML whose header is "Married Players:". onEnable replaces the
	 * configuration built here before it loads the file.
	 */
	public void flatFilesStartup() {
		if(!flatfile.exists()) {
			flatfile = new File(getDataFolder(), "dataStorage.yml");
			flatfile.getParentFile().mkdirs();
			copy(getResource("dataStorage.yml"),flatfile);
			flatfileconfig = new YamlConfiguration();
			flatfileconfig.options().header("Married Players:");
			saveFlatFile();
		}
	}
	
	public void loadFlatFile() {
		try {
			// A failed load is printed, and the configuration is left with whatever it held before
			// the call, which is empty in onEnable.
			flatfileconfig.load(flatfile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveFlatFile() {
		try {
			flatfileconfig.save(flatfile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens conn, switches to dbName, and creates marriage_couples with an auto-increment id and
	 * the playerA and playerB name columns. USE runs before CREATE so the table lands in dbName.
	 * IF NOT EXISTS lets this run on every start.
	 */
	public void firstDBStart() throws SQLException {
		conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
        PreparedStatement useDB = conn.prepareStatement("USE " + dbName);
        PreparedStatement createTableStatement = conn.prepareStatement("CREATE TABLE IF NOT EXISTS `marriage_couples` (`id` INTEGER not NULL AUTO_INCREMENT, `playerA` VARCHAR(50), `playerB` VARCHAR(50), PRIMARY KEY (id))");
        useDB.executeUpdate();
        useDB.close();
        createTableStatement.executeUpdate();
        createTableStatement.close();
	}
	
	/**
	 * Prepares the given SQL on the shared connection and returns the rows of the query. Every
	 * caller here reads playerA from column 1 and playerB from column 2.
	 */
	public ResultSet executeStatement(String statement) throws SQLException {
		PreparedStatement prepareStatement = conn.prepareStatement(statement);
		return prepareStatement.executeQuery();
	}
	
	/**
	 * config is always written back; the flat file is written only in FlatFiles mode, where
	 * flatfileconfig is non-null.
	 */
	public void onDisable() {
		saveYamls();
		if(flatfileconfig != null) {
			saveFlatFile();
		}
		log.info("Marriage has been disabled.");
	}
	
	public void saveYamls() {
		try {
			config.save(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	public void loadYamls() {
		try {
			config.load(configFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On first start this copies the bundled config.yml and then saves a built configuration over
	 * the copy. The defaults are flat-file storage, MySQL credentials root/root on localhost:3306
	 * with database Minecraft, and permissions off. saveYamls writes the config field assigned
	 * here.
	 */
	private void firstRun() {
	    if (!configFile.exists()){
	        configFile.getParentFile().mkdirs();
	        copy(getResource("config.yml"), configFile);
	        config = new YamlConfiguration();
	        config.set("Database.Typ","FlatFiles");
	        config.set("Database.Username","root");
	        config.set("Database.Password","root");
	        config.set("Database.Hostname","localhost");
	        config.set("Database.Port",3306);
	        config.set("Database.Name","Minecraft");
	        config.set("Permissions.Enable",false);
	        saveYamls();
	    }
	}
	
	/**
	 * Streams the resource in 1024-byte chunks until read returns 0 or -1, then closes both
	 * streams. Any exception is only printed.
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

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player player = null;
    	if(sender instanceof Player) {
	        player = (Player)sender;
		}
		if (cmd.getName().equalsIgnoreCase("marry")) {
    		// More than three arguments are rejected. Zero arguments print the help, even for the
    		// console, because this check comes before the player check.
    		if(args.length > 3) {
    			sender.sendMessage(ChatColor.RED + "Too many arguments!");
    			return true;
    		}
    		if(args.length == 0) {
    			sender.sendMessage( "/marry <Playername> - Send Marry Request");
    			sender.sendMessage( "/marry accept - Accept a Marriage");
    			sender.sendMessage( "/marry deny - Deny a Marriage");
    			sender.sendMessage( "/marry divorce - divorces a Marriage");
    			sender.sendMessage( "/marry tp - Teleport to Married");
    			sender.sendMessage( "/marry tphere - Teleport Married to you");
    			return true;
    		}
    		if(player == null) {
    		    sender.sendMessage("this command can only be run by a player");
    		    return true;
    		}
    		else {
    			// Looked up before the subcommand is known, so for keywords such as "accept" it is
    			// usually null. Only the proposal path uses it, and HandleMarryAccept receives it
    			// without reading it.
    			Player otherPlayer = Bukkit.getServer().getPlayer(args[0]);
    			if(args[0].equalsIgnoreCase("accept") ) {
    				try {
						return HandleMarryAccept(sender, otherPlayer);
					} catch (SQLException e) {
						sender.sendMessage(ChatColor.RED + "You have no requests to accept.");
						return true;
					}
    			} 
    			else if(args[0].equalsIgnoreCase("deny")) {
    				try {
						return HandleMarryDeny(sender);
					} catch (SQLException e) {
						sender.sendMessage(ChatColor.RED + "You have no requests to deny.");
						return true;
					}
    	    	}
    			else if(args[0].equalsIgnoreCase("tp")) {
	    			try {
						return HandleMarryTP(sender);
					} catch (SQLException e) {
						// After an SQLException from tp, tphere or divorce, control falls through
						// to the proposal check below, which then treats the keyword as a player
						// name.
						e.printStackTrace();
					}
	    			
	    		}
    			else if(args[0].equalsIgnoreCase("tphere")) {
	    			try {
						return HandleMarryTPHere(sender);
					} catch (SQLException e) {
						e.printStackTrace();
					}
	    		}
    			else if(args[0].equalsIgnoreCase("divorce")) {
    				try {
						return HandleMarryDivorce(sender);
					} catch (SQLException e) {
						e.printStackTrace();
					}
    				
	    		} 
    			
    			try {			    				
    				// A proposal needs exactly one argument and an online target; with permissions
    				// enabled the sender also needs marriage.request. Bukkit.getPlayer returns
    				// null when no online player matches, so for /marry Steve with Steve offline,
    				// isOnline throws a NullPointerException that the catch below turns into "The
    				// player is not online."
    				if(permissionsIsValid == false && args.length == 1 && Bukkit.getPlayer(args[0]).isOnline() ||
    						permissionsIsValid == true && perms.has(sender, "marriage.request") && args.length == 1 && Bukkit.getPlayer(args[0]).isOnline()) {
    					try {
							return HandleMarryRequest(player, otherPlayer, sender, args);
						} catch (SQLException e) {
							e.printStackTrace();
						}
    				} else if(permissionsIsValid == false) {
						// Reached with permissions off when the argument count is not 1, for
						// example /marry Steve x.
						sender.sendMessage(ChatColor.RED + "Unknown command.");
						return true;
					} else if(permissionsIsValid == true) {
						sender.sendMessage(ChatColor.RED + "You dont have the Permissions to use this command.");
						return true;
					}
    			}
    			catch (Exception e) {
    				sender.sendMessage(ChatColor.RED + "The player is not online.");
    				return true;
    			}
			}
    		// Reached only after HandleMarryRequest threw an SQLException, which was printed
    		// above.
    		sender.sendMessage(ChatColor.GREEN + "Unknown command.");
			return true;
		}
		return false;
	}

	/**
	 * In MySQL mode this scans every couple and acts on the first row where the sender matches
	 * playerA or playerB, ignoring case. It deletes by the matching column, notifies the partner
	 * if online, and confirms to the sender. In flat-file mode it removes both players' entries
	 * and saves. If the sender has no entry, getString gives null and split throws, which is
	 * reported as not married.
	 */
	public boolean HandleMarryDivorce(CommandSender sender) throws SQLException {
		Player player = null;
		if(sender instanceof Player) {
			player = (Player)sender;
		}
		if(dbTyp.equalsIgnoreCase("MySQL")) {
	        ResultSet rs = null;
	        
	        try {
	            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } finally {
	        	while(rs.next()) {
	            	if(player.getName().equalsIgnoreCase(rs.getString(1))) {
		            	// Deletes every row whose playerA equals the sender's exact name. The next
		            	// branch does the same through playerB.
		            	String statement = "DELETE FROM `marriage_couples` WHERE `playerA` = ?";
		                PreparedStatement prepareStatement = conn.prepareStatement(statement);
		                prepareStatement.setString(1, player.getName());
		                prepareStatement.execute();
		                Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
		                if(otherPlayer != null) 
		                	otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " divorced the marriage.");
		                sender.sendMessage(ChatColor.GREEN + "You are now Single!");
		                return true;
	            	} else if(player.getName().equalsIgnoreCase(rs.getString(2))) {
		            	String statement = "DELETE FROM `marriage_couples` WHERE `playerB` = ?";
		                PreparedStatement prepareStatement = conn.prepareStatement(statement);
		                prepareStatement.setString(1, player.getName());
		                prepareStatement.execute();
		                Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
		                if(otherPlayer != null) 
		                	otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " divorced the marriage.");
		                sender.sendMessage(ChatColor.GREEN + "You are now Single!");
		                return true;
	            	}
	            }
		    }
	        sender.sendMessage(ChatColor.RED + "You are not Married.");
	        return true;
		} else if(dbTyp.equalsIgnoreCase("FlatFiles")) {
			try {
				String player1 = flatfileconfig.getString(player.getName());
				// For an entry "Alex;Sam", split[1] is "Sam". Setting both the "Alex" and "Sam"
				// keys to null removes the pair from the file.
				String[] split = player1.split(";");
				String p2 = split[1];
		    	flatfileconfig.set(player.getName(), null);
		    	flatfileconfig.set(p2, null);
		    	Player otherPlayer = Bukkit.getServer().getPlayer(p2);
		    	if(otherPlayer != null) 
		    		otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " divorced the marriage.");
		    	sender.sendMessage(ChatColor.GREEN + "You are now Single!");
		    	saveFlatFile();
			} catch (Exception e) {
				sender.sendMessage(ChatColor.RED + "You are not married.");
				return true;
			}
		} 
		return true;
	}

	/**
	 * Pulls the partner to the sender, finding the partner the same way HandleMarryDivorce does,
	 * in either backend.
	 */
	public boolean HandleMarryTPHere(CommandSender sender) throws SQLException {
		Player player = null;
		if(sender instanceof Player) {
			player = (Player)sender;
		}
		if(dbTyp.equalsIgnoreCase("MySQL")) {
	        ResultSet rs = null;
	        
	        try {
	            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } finally {
	        	while(rs.next()) {
	            	if(player.getName().equalsIgnoreCase(rs.getString(1))) {
		                Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
		                if(otherPlayer != null) {
		                	sender.sendMessage(ChatColor.GREEN + "Teleporting " + rs.getString(2) + " to you" + "...");
		                	Bukkit.getPlayer(otherPlayer.getName()).teleport(player);
		                	return true;
		                } else {
		                	sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
		                	return true;
		                }
	            	} else if(player.getName().equalsIgnoreCase(rs.getString(2))) {
		                Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
		                if(otherPlayer != null) {
		                	sender.sendMessage(ChatColor.GREEN + "Teleporting " + rs.getString(1) + " to you" + "...");
		                	Bukkit.getPlayer(otherPlayer.getName()).teleport(player);
		                	return true;
		                } else {
		                	sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
		                	return true;
		                }
	            	}
	            }
		    }
	        sender.sendMessage(ChatColor.RED + "You are not Married.");
	        return true;
		} else if(dbTyp.equalsIgnoreCase("FlatFiles")) {
			String player1 = flatfileconfig.getString(player.getName());
			try {
				// An empty entry returns silently. A missing entry gives null, so isEmpty throws,
				// and the catch reports "You are not Married."
				if(player1.isEmpty()) return true;
				String[] split = player1.split(";");
				String p2 = split[1];
		    	Player otherPlayer = Bukkit.getServer().getPlayer(p2);
		    	if(otherPlayer != null) {
		    		sender.sendMessage(ChatColor.GREEN + "Teleporting " + p2 + " to you" + "...");
		    		Bukkit.getPlayer(otherPlayer.getName()).teleport(player);
		    		return true;
		    	} else {
		    		sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
		    		return true;
		    	}
			} catch (Exception e) {
				sender.sendMessage(ChatColor.RED + "You are not Married.");
				return true;
			}
		} 
		return true;
	}

	/**
	 * Moves the sender to the partner; otherwise it has the same lookup and edge cases as
	 * HandleMarryTPHere.
	 */
	public boolean HandleMarryTP(CommandSender sender) throws SQLException {
		Player player = null;
		if(sender instanceof Player) {
			player = (Player)sender;
		}
		if(dbTyp.equalsIgnoreCase("MySQL")) {
	        ResultSet rs = null;
	        
	        try {
	            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } finally {
	        	while(rs.next()) {
	            	if(player.getName().equalsIgnoreCase(rs.getString(1))) {
		                Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
		                if(otherPlayer == null) {
		                	sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
		                	return true;
		                }
		                sender.sendMessage(ChatColor.GREEN + "Teleporting to " + rs.getString(2) + "...");
		                Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
		                return true;
	            	} else if(player.getName().equalsIgnoreCase(rs.getString(2))) {
		                Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
		                if(otherPlayer != null) {
		                	sender.sendMessage(ChatColor.GREEN + "Teleporting to " + rs.getString(1) + "...");
		                	Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
		                	return true;
		                } else {
		                	sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
		                	return true;
		                }
	            	}
	            }
		    }
	        sender.sendMessage(ChatColor.RED + "You are not Married.");
	        return true;
		} else if(dbTyp.equalsIgnoreCase("FlatFiles")) {
			String player1 = flatfileconfig.getString(player.getName());
			try {
				// As in HandleMarryTPHere, an empty entry ends silently and a missing one reaches
				// the catch as "not married".
				if(player1.isEmpty()) return true;
				String[] split = player1.split(";");
				String p2 = split[1];
		    	Player otherPlayer = Bukkit.getServer().getPlayer(p2);
		    	if(otherPlayer != null) {
		    		sender.sendMessage(ChatColor.GREEN + "Teleporting to " + p2 + "...");
		    		Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
		    		return true;
		    	} else {
		    		sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
		    		return true;
		    	}
			} catch (Exception e) {
				sender.sendMessage(ChatColor.RED + "You are not Married.");
				return true;
			}
		} 
		return true;
	}

	/**
	 * The pending pair is recorded before the checks, which read it; a refusal clears it again.
	 */
	public boolean HandleMarryRequest(Player player, Player otherPlayer, CommandSender sender, String[] args) throws SQLException {
		plThatSendMarryReq = player;
		// Looks up args[0] again; it yields the same player as otherPlayer, since onCommand
		// checked that this name is online.
		plThatGetMarryReq = Bukkit.getServer().getPlayer(args[0]);
		if(dbTyp.equalsIgnoreCase("MySQL")) {
	        ResultSet rs = null;
	        
	        try {
	            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } finally {
	        	while(rs.next()) {
	            	// A row holding either name ends the request and clears the pending pair. The
	            	// reply says "You are already Married!" even when only the target is married.
	            	if(plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(1)) ||
	            			plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(2)) ||
	            			plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(1)) ||
	            			plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(2))) {
	            		sender.sendMessage(ChatColor.RED + "You are already Married! Type /marry divorce to revoke your Marriage.");
	            		plThatSendMarryReq = null;
	            		plThatGetMarryReq = null;
	                	return true;
	            	}
	            }
		    }
	        // The self-proposal test runs only after the table scan, so a married player proposing
	        // to himself gets the marriage message instead.
	        if(sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
				sender.sendMessage(ChatColor.RED + "You can\u00b4t marry yourself!");
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			}
	        // On success the pending pair stays set, for the target's accept or deny to read.
	        sender.sendMessage(ChatColor.GREEN + "Marriage proposal send to " + otherPlayer.getName());
			otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " wants to marry you. Type /marry accept or /marry deny.");
			return true;
		} else if(dbTyp.equalsIgnoreCase("FlatFiles")) {
			String player1 = null;
			try {
				// For a missing key getString returns null and isEmpty throws; the empty catch
				// treats that as unmarried. Only a present, non-empty entry blocks the proposal.
				player1 = flatfileconfig.getString(plThatSendMarryReq.getName());
				if(!player1.isEmpty()) {
		    		sender.sendMessage(ChatColor.RED + "You are already Married! Type /marry divorce to revoke your Marriage.");
		    		plThatSendMarryReq = null;
		    		plThatGetMarryReq = null;
		    		return true;
		    	}
			} catch (Exception e) {
    			
    		}
			player1 = null;
			try {
				// The same check for the target, keyed by the name of the player passed in from
				// onCommand.
				player1 = flatfileconfig.getString(otherPlayer.getName());
				if(!player1.isEmpty()) {
		    		sender.sendMessage(ChatColor.RED + otherPlayer.getName() + " is already Married!");
		    		plThatSendMarryReq = null;
		    		plThatGetMarryReq = null;
		    		return true;
		    	}
			} catch (Exception e) {
    			
    		}
	        if(sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
				sender.sendMessage(ChatColor.RED + "You can\u00b4t marry yourself!");
				plThatSendMarryReq = null;
				plThatGetMarryReq = null;
				return true;
			}
	        sender.sendMessage(ChatColor.GREEN + "Marriage proposal send to " + otherPlayer.getName());
			otherPlayer.sendMessage(ChatColor.GREEN + player.getName() + " wants to marry you. Type /marry accept or /marry deny.");
			return true;
		}
		return true;
	}

	public boolean HandleMarryAccept(CommandSender sender, Player otherPlayer) throws SQLException {
		// In MySQL mode the sender is refused if already in a couple row, and is then required to
		// be the pending target. If no proposal is pending, plThatGetMarryReq is null, getName
		// throws, and the outer catch answers "You have no marry requests."
		if(dbTyp.equalsIgnoreCase("MySQL")) {
			Player player = null;
			if(sender instanceof Player) 
				player = (Player)sender;
			ResultSet rs = null;
    		try {
	            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } finally {
	        	while(rs.next()) {
	            	if(player.getName().equalsIgnoreCase(rs.getString(1)) || player.getName().equalsIgnoreCase(rs.getString(2))) {
	            		sender.sendMessage(ChatColor.RED + "You have no marry requests.");
	            		return true;
	            	}
	            }
		    }
    		try {
    			if(!sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
	    			sender.sendMessage(ChatColor.RED + "You have no marry requests.");
	    			return true;
	    		} 
    			try {
        			String statement = "INSERT INTO `marriage_couples` VALUES (`id`, ?, ?)";
                    PreparedStatement prepareStatement = conn.prepareStatement(statement);
                    // The accepting player fills the first placeholder and the proposer the
                    // second, so playerA holds whoever accepted.
                    prepareStatement.setString(1, player.getName());
                    prepareStatement.setString(2, plThatSendMarryReq.getName());
                    prepareStatement.execute();
                    sender.sendMessage(ChatColor.GREEN + "Accepted " + plThatSendMarryReq.getName() + " marriage proposal.");
            		plThatSendMarryReq.sendMessage(ChatColor.GREEN + plThatGetMarryReq.getName() + " accepted your marriage!");
            		plThatSendMarryReq = null;
            		plThatGetMarryReq = null;
            		return true;
    			} catch (SQLException e) {
    				e.printStackTrace();
    			}
    			// Reached only when the insert threw an SQLException, which was printed above.
    			sender.sendMessage(ChatColor.RED + "You are not Married.");
            	return true;
    		} catch (Exception e) {
    			sender.sendMessage(ChatColor.RED + "You have no marry requests.");
        		return true;
    		}
    		
	    }
	    if(dbTyp.equalsIgnoreCase("FlatFiles")) {
	    	try {
		    	// Refuses when the proposer already has an entry, when the sender is the proposer
		    	// (== compares String references, not contents), or when the sender is not the
		    	// pending target. A null pending pair throws and is caught as "no marry requests".
		    	String player1 = flatfileconfig.getString(plThatSendMarryReq.getName());
		    	if(player1 != null || sender.getName() == plThatSendMarryReq.getName() || !sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
		    		sender.sendMessage(ChatColor.RED + "You have no marry requests.");
		    		return true;
		    	} else {
		    		// Writes one entry per partner. For example, if Sam proposes and Alex accepts,
		    		// the file gets Sam: "Sam;Alex" and Alex: "Alex;Sam", and the divorce and
		    		// teleport lookups read split[1] from these entries.
		    		flatfileconfig.set(plThatSendMarryReq.getName(), plThatSendMarryReq.getName() + ";" + plThatGetMarryReq.getName());
		    		flatfileconfig.set(plThatGetMarryReq.getName(), plThatGetMarryReq.getName() + ";" + plThatSendMarryReq.getName());
		    		saveFlatFile();
		    		sender.sendMessage(ChatColor.GREEN + "Accepted " + plThatSendMarryReq.getName() + " marriage proposal.");
		    		plThatSendMarryReq.sendMessage(ChatColor.GREEN + plThatGetMarryReq.getName() + " accepted your marriage proposal.");
		    		plThatSendMarryReq = null;
		    		plThatGetMarryReq = null;
		    		return true;
		    	}
	    	} catch (Exception e) {
	    		sender.sendMessage(ChatColor.RED + "You have no marry requests.");
	    		return true;
	    	}
	    } 
		return true;
	}

	public boolean HandleMarryDeny(CommandSender sender) throws SQLException {
		// A sender found in any couple row is refused. An SQLException during the scan is printed,
		// and the pending-proposal check still runs afterwards.
		if(dbTyp.equalsIgnoreCase("MySQL")) {
    		try {
	            ResultSet rs = executeStatement("SELECT playerA, playerB from marriage_couples");
	            while(rs.next()) {
	            	if(sender.getName().equalsIgnoreCase(rs.getString(1)) || sender.getName().equalsIgnoreCase(rs.getString(2)) ) {
	            		sender.sendMessage(ChatColor.RED + "You have no requests to deny.");
	            		return true;
	            	}
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        } 
    		// The null check keeps a call with no pending proposal from throwing. Denying notifies
    		// both players and clears the pair, so the proposer must send /marry again.
    		if(plThatGetMarryReq != null && sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
	    		sender.sendMessage(ChatColor.RED + "Denied " + plThatSendMarryReq.getName() + "s marriage proposal.");
	    		plThatSendMarryReq.sendMessage(ChatColor.RED + plThatGetMarryReq.getName() + " denied your marriage proposal.");
	    		plThatSendMarryReq = null;
	    		plThatGetMarryReq = null;
	    		return true;
	    	} else {
	    		sender.sendMessage(ChatColor.RED + "You have no requests to deny.");
	    		return true;
	    	}
	    } else if(dbTyp.equalsIgnoreCase("FlatFiles")) {
	    	try {
		    	// Applies the same three refusals as flat-file accept, but tests the sender's own
		    	// entry instead of the proposer's. Its refusal messages say "accept", and a null
		    	// pending pair lands in the catch.
		    	String player1 = flatfileconfig.getString(sender.getName());
		    	if(player1 != null || sender.getName() == plThatSendMarryReq.getName() || !sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
		    		sender.sendMessage(ChatColor.RED + "You have no requests to accept.");
		    		return true;
		    	} else {
		    		sender.sendMessage(ChatColor.RED + "Denied " + plThatSendMarryReq.getName() + "s marriage proposal.");
		    		plThatSendMarryReq.sendMessage(ChatColor.RED + plThatGetMarryReq.getName() + " denied your marriage proposal.");
		    		plThatSendMarryReq = null;
		    		plThatGetMarryReq = null;
		    		return true;
		    	}
	    	} catch (Exception e) {
	    		sender.sendMessage(ChatColor.RED + "You have no requests to accept.");
	    		return true;
	    	}
	    }
		return true;
	}
}
