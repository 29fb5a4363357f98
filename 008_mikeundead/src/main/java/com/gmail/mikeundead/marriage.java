/*
 * Keeps married couples of player names in a MySQL table and handles the /marry command for a
 * Bukkit server. On enable it writes a default config if none exists, reads the database settings
 * from it, opens one shared connection and creates the table. onCommand sends the first argument
 * to handlers for accept, deny, tp, tphere and annul, or treats it as a player name to propose to.
 * A pending proposal lives in two fields shared by every player, so a new request overwrites any
 * open one; accept, deny and a rejected request clear it. Each handler scans every row to see
 * whether a player appears in either name column.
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class marriage extends JavaPlugin {

    /**
     * Points at config.yml in the plugin's data folder; onEnable sets it before firstRun, which
     * tests whether the file exists.
     */
    File configFile;
    FileConfiguration config;
    Logger log;
    
    /**
     * With the next field this forms one request slot for the whole server: both are set by a
     * request and both are reset to null by accept, deny or a rejected request.
     */
    Player plThatGetMarryReq = null;
    Player plThatSendMarryReq = null;
    
    /**
     * The database fields start empty and are filled from config in onEnable before any connection
     * is made.
     */
    String dbUser ="";
    String dbPass ="";
    String dbHost ="";
    int dbPort = 0;
    String dbName="";
    String dbUrl= "";
    

    /**
     * The single connection opened by firstDBStart and shared by every query and update; onDisable
     * closes it.
     */
    Connection conn;

    @Override
    public void onEnable() { 
        configFile = new File(getDataFolder(), "config.yml");
        log = getLogger();
        log.info("Marriage has been enabled!");
        // A failure here is only printed and enabling carries on with whatever file exists.
        try {
            firstRun();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh configuration replaces any object firstRun built, so the values below always
        // come from what is on disk.
        config = new YamlConfiguration();
        loadYamls(); 
        try {
            dbUser = config.getString("Database.Username");
            dbPass = config.getString("Database.Password");
            // A missing password key yields null, which is swapped for an empty string before it
            // reaches the driver.
            if (dbPass == null) {
                dbPass = "";
            }
            dbHost = config.getString("Database.Hostname");
            // getInt gives 0 for a missing key, and that 0 would then go into the URL as the port.
            dbPort = config.getInt("Database.Port");
            dbName = config.getString("Database.Name");
            dbUrl = "jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName;  
            
            // Only SQLException is caught, so if the connection fails, conn stays null while the
            // plugin stays enabled.
            firstDBStart();
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the shared connection, selects dbName and creates the couples table if needed. Rows
     * hold the proposer in playerA and the accepter in playerB, as HandleMarryAccept inserts them.
     */
    public void firstDBStart() throws SQLException {
       
       conn= DriverManager.getConnection(dbUrl, dbUser, dbPass);
      
       PreparedStatement useDB = conn.prepareStatement("USE " + dbName);
       
       //Create Tabels if they dont exist
       String strCreateMarryCouple = 
               "CREATE TABLE IF NOT EXISTS `marriage_couples` ("
               + "`id` INTEGER not NULL AUTO_INCREMENT, "
               + "`playerA` VARCHAR(50), "
               + "`playerB` VARCHAR(50), "
               + "PRIMARY KEY (id))";
       
       PreparedStatement createTableStatement = conn.prepareStatement(strCreateMarryCouple);
       // USE runs before CREATE so the table is made in the configured database.
       useDB.executeUpdate();
       useDB.close();
       
       createTableStatement.executeUpdate();
       createTableStatement.close();
    }
    
    /**
     * Runs a query on the shared connection and hands back the ResultSet; its statement is left
     * open while the caller reads the rows.
     */
    public ResultSet executeStatement(String statement) throws SQLException {
       PreparedStatement prepareStatement = conn.prepareStatement(statement);
       return prepareStatement.executeQuery();
    }

    @Override
    public void onDisable() {
        // The config is saved back to config.yml before the connection closes; the null check
        // covers an enable where connecting failed.
        saveYamls();
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        log.info("Marriage has been disabled.");
    }

    /**
     * Writes the in-memory config to configFile; an I/O error is only printed.
     */
    public void saveYamls() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads configFile into config; any error is only printed, leaving the config empty so the
     * getters in onEnable return null or 0.
     */
    public void loadYamls() {
        try {
            config.load(configFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when config.yml is absent: it makes the data folder, copies the bundled
     * config.yml, then overwrites that copy by saving a new config with a header and default
     * database keys.
     */
    private void firstRun() throws Exception {
        if (!configFile.exists()) {
            configFile.getParentFile().mkdirs();
            copy(getResource("config.yml"), configFile);
            config = new YamlConfiguration();
            config.options().header("Enter your MySQL Database data");
            
            config.set("Database.Username", "root");
            config.set("Database.Password", "root");
            config.set("Database.Hostname", "localhost");
            config.set("Database.Port", 3306);
            config.set("Database.Name", "Minecraft");
                
            saveYamls();
        }
    }

    /**
     * Streams the input into the file in 1 KB chunks until read returns 0 or -1; both streams are
     * closed after the loop.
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

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label,
            String[] args) {

        // player stays null when the sender is the console, which may still see the help text.
        Player player = null;
        if (sender instanceof Player) 
            {player = (Player) sender;}
        
        String commandName = cmd.getName().toLowerCase();

        if (commandName.equalsIgnoreCase("marry")) {
            // More than three arguments are refused; up to three are allowed, but only args[0] is
            // ever read.
            if (args.length > 3) {
                sender.sendMessage(ChatColor.RED + "Too many arguments!" );
                return true;
            } else if (args.length == 0) {
                sender.sendMessage("/marry <Playername> - Send Marry Request");
                sender.sendMessage("/marry accept - Accept a Marriage");
                sender.sendMessage("/marry deny - Deny a Marriage");
                sender.sendMessage("/marry annul - Annuls a Marriage");
                sender.sendMessage("/marry tp - Teleport to Married");
                sender.sendMessage("/marry tphere - Teleport Married to you");
                return true;
            } else {
                if (player == null) {
                    sender.sendMessage("this command can only be run by a player");
                } else {                
                    // Looked up before the keyword checks and only used as the proposal target
                    // when no keyword matched.
                    Player otherPlayer = Bukkit.getServer().getPlayer(args[0]);

                    // Keywords are tested before the player lookup is used, so accept, deny, tp,
                    // tphere and annul are never treated as player names. If a handler throws
                    // SQLException, the error is printed and control falls through to the
                    // remaining checks.
                    if (args[0].equalsIgnoreCase("accept")) {
                        try {
                            return HandleMarryAccept(sender); } 
                        catch (SQLException e) {
                            e.printStackTrace();
                        }
                    } 
                    if (args[0].equalsIgnoreCase("deny")){
                        return HandleMarryDeny(sender);
                    }
                    if (args[0].equalsIgnoreCase("tp")){
                        try {
                            return HandleMarryTP(sender);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }                    
                    if (args[0].equalsIgnoreCase("tphere")){
                        try {
                            return HandleMarryTPHere(sender);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } 
                    }
                    if (args[0].equalsIgnoreCase("annul")){
                        try {
                            return HandleMarryAnnul(sender);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }    
                    }
                    // An argument that is neither a keyword nor an online player gets no reply;
                    // the method still returns true below.
                    if (otherPlayer != null && otherPlayer.isOnline()) {
                        
                        try {
                            return HandleMarryRequest(player, otherPlayer, sender, args);
                            
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returning true keeps Bukkit from printing the command's usage text.
                return true;
            }

        } else {
            // false tells Bukkit this plugin did not handle the command.
            return false;
        }
    }
    
    /**
     * Scans every couple row, and the first one naming the sender in either column decides the
     * result. A match in playerA deletes all rows with that playerA, while a match in playerB
     * deletes all rows with that playerB. For example, with row (Alex, Sam), Sam matches column 2,
     * rows where playerB is Sam are removed, and Alex is told if online.
     */
    public boolean HandleMarryAnnul(CommandSender sender) throws SQLException{
       Player player = null;
        if (sender instanceof Player) 
            {player = (Player) sender;}
        //Check if is Married
            ResultSet rs = null;   
           try {
            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            while (rs.next()) {
                //Player is Married
                if (player.getName().equalsIgnoreCase(rs.getString(1))) {
                    
                    String statement = "DELETE FROM `marriage_couples` WHERE `playerA` = ?";
                    PreparedStatement prepareStatement = conn.prepareStatement(statement);
                    prepareStatement.setString(1, player.getName());
                    prepareStatement.execute();
                    prepareStatement.close();
                    
                    // The partner is looked up only to send a notice; an offline partner gets
                    // none, but the row is already gone.
                    Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
                    if (otherPlayer != null) {
                        otherPlayer.sendMessage(ChatColor.GREEN 
                            + player.getName() + " annuled the marriage.");
                    }
                    
                    sender.sendMessage(ChatColor.GREEN 
                        + "You are now Single!"); 
                    return true;
                        
                } else if (player.getName().equalsIgnoreCase(rs.getString(2))) {
                    
                    String statement = "DELETE FROM `marriage_couples` WHERE `playerB` = ?";
                    PreparedStatement prepareStatement = conn.prepareStatement(statement);
                    prepareStatement.setString(1, player.getName());
                    prepareStatement.execute();
                    prepareStatement.close();
                    
                    Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
                    if (otherPlayer != null) {
                        otherPlayer.sendMessage(ChatColor.GREEN 
                            + player.getName() + " annuled the marriage.");
                    }
                    
                    sender.sendMessage(ChatColor.GREEN 
                        + "You are now Single!"); 
                    return true;
                } 
            } 
        }
           
        // Reached only when no row names the sender, whether as playerA or playerB.
        sender.sendMessage(ChatColor.RED 
                + "You are not Married."); 
        return true;
    }

    /**
     * Finds the sender's partner the same way HandleMarryAnnul does and teleports that partner to
     * the sender; nothing changes in the table.
     */
    public boolean HandleMarryTPHere(CommandSender sender) throws SQLException{
       Player player = null;
        if (sender instanceof Player) 
            {player = (Player) sender;}
        //Check if is Married
            ResultSet rs = null;   
           try {
            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            while (rs.next()) {
                //Player is Married
                if (player.getName().equalsIgnoreCase(rs.getString(1))) {
                    Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
                    // getPlayer returns null for a partner who is not online, so the teleport is
                    // skipped.
                    if (otherPlayer == null) {
                        sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
                        return true;
                    }
                    
                    //Messages
                    sender.sendMessage(ChatColor.GREEN 
                        + "Teleporting " + rs.getString(2) + " to you"+ "...");
                        
                    // Moves the partner, not the sender, to the sender's current location.
                    Bukkit.getPlayer(otherPlayer.getName()).teleport(player);
                    return true;
                        
                } else if (player.getName().equalsIgnoreCase(rs.getString(2))) {
                    Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
                    if (otherPlayer == null) {
                        sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
                        return true;
                    }

                    //Messages
                    sender.sendMessage(ChatColor.GREEN 
                        + "Teleporting " + rs.getString(1) + " to you"+ "...");

                    Bukkit.getPlayer(otherPlayer.getName()).teleport(player);
                    return true;
                    
                } 
            } 
        }
           
        sender.sendMessage(ChatColor.RED 
                + "You are not Married."); 
        return true;
    }
    
    /**
     * Mirrors HandleMarryTPHere but moves the sender to the partner's location instead.
     */
    public boolean HandleMarryTP(CommandSender sender) throws SQLException{
       Player player = null;
        if (sender instanceof Player) 
            {player = (Player) sender;}
        //Check if is Married
            ResultSet rs = null;   
           try {
            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            while (rs.next()) {
                //Player is Married
                if (player.getName().equalsIgnoreCase(rs.getString(1))) {
                    Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(2));
                    if (otherPlayer == null) {
                        sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
                        return true;
                    }
                    
                    //Messages
                    sender.sendMessage(ChatColor.GREEN 
                        + "Teleporting to " + rs.getString(2) + "...");
                        
                    // Here the sender is teleported to the partner's location.
                    Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
                    return true;
                        
                } else if (player.getName().equalsIgnoreCase(rs.getString(2))) {
                    Player otherPlayer = Bukkit.getServer().getPlayer(rs.getString(1));
                    if (otherPlayer == null) {
                        sender.sendMessage(ChatColor.GREEN + "Your partner is not online.");
                        return true;
                    }

                    //Messages
                    sender.sendMessage(ChatColor.GREEN 
                        + "Teleporting to " + rs.getString(1) + "...");

                    Bukkit.getPlayer(player.getName()).teleport(otherPlayer);
                    return true;
                    
                } 
            } 
        }
           
        sender.sendMessage(ChatColor.RED 
                + "You are not Married."); 
        return true;
    }

    /**
     * Fills the shared request slot first, then clears it again if any row names either the
     * proposer or the target in either column. The self-proposal check comes only after that scan.
     * On success the slot stays filled until the target accepts or denies, or until another
     * request overwrites it.
     */
    public boolean HandleMarryRequest(Player player, Player otherPlayer, CommandSender sender, String[] args) throws SQLException {
        plThatSendMarryReq = player;
        // Resolves args[0] the same way onCommand did for otherPlayer, so it names the same online
        // player.
        plThatGetMarryReq = Bukkit.getServer().getPlayer(args[0]);

        //Check if is Married
            ResultSet rs = null;   
            try {
            rs = executeStatement("SELECT playerA, playerB from marriage_couples");
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            while (rs.next()) {
                //Player is Married
                if (plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(1)) 
                    || plThatSendMarryReq.getName().equalsIgnoreCase(rs.getString(2)) 
                    || plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(1)) 
                    || plThatGetMarryReq.getName().equalsIgnoreCase(rs.getString(2))) {
                    
                    // The same text goes to the proposer whichever of the two players was found in
                    // a row.
                    sender.sendMessage(ChatColor.RED 
                + "You are already Married! Type /marry annul to revoke your Marriage."); 
                    plThatSendMarryReq = null;
                    plThatGetMarryReq = null;
                    return true;
                } 
            }
        }
        
        
        // Compares names case-insensitively, so proposing to yourself under different
        // capitalisation is caught too.
        if(sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
             sender.sendMessage(ChatColor.RED + "You can´t marry yourself!");
            plThatSendMarryReq = null;
            plThatGetMarryReq = null;
            return true;
        } else {
            
            otherPlayer.sendMessage(ChatColor.GREEN 
                + player.getName() + " wants to marry you. "
                + "Type /marry accept or /marry deny.");
            return true;
        }
    }
    
    /**
     * Only the player named as the pending target may accept; anyone else, or anyone when the slot
     * is empty, gets a refusal. The row is inserted with the proposer as playerA and the target as
     * playerB.
     */
    public boolean HandleMarryAccept(CommandSender sender) throws SQLException{
        if (plThatGetMarryReq == null || !sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
            sender.sendMessage(ChatColor.RED + "You have no marry requests.");
            return true;
        }
        try { 
           String statement = "INSERT INTO `marriage_couples` VALUES (`id`, ?, ?)";
           PreparedStatement prepareStatement = conn.prepareStatement(statement);
           // Placeholder 1 takes the proposer and placeholder 2 the target, which fixes which
           // column each partner is stored in.
           prepareStatement.setString(1, plThatSendMarryReq.getName());
           prepareStatement.setString(2, plThatGetMarryReq.getName());
           prepareStatement.execute();
           prepareStatement.close();
            
            // The proposer hears about it only if the insert did not throw; a failed insert is
            // printed and no one is told.
            plThatSendMarryReq.sendMessage(ChatColor.GREEN 
            + plThatGetMarryReq.getName() + " accepted your marriage!"); 
        
        } catch (SQLException e) {
            e.printStackTrace();
        }
                    
        // The slot is cleared whether or not the insert worked, so a failed accept cannot be
        // retried without a new request.
        plThatSendMarryReq = null;
        plThatGetMarryReq = null;
        return true;
    }
    
    /**
     * Applies the same target check as accept, tells the proposer, and clears the slot without
     * touching the database.
     */
    public boolean HandleMarryDeny(CommandSender sender) {
        if (plThatGetMarryReq == null || !sender.getName().equalsIgnoreCase(plThatGetMarryReq.getName())) {
            sender.sendMessage(ChatColor.RED + "You have no requests to deny.");
            return true;
        }
        plThatSendMarryReq.sendMessage(ChatColor.RED 
        + plThatGetMarryReq.getName() + " denied your marriage!"); 
                    
        plThatSendMarryReq = null;
        plThatGetMarryReq = null;
        return true;
    }
    
 
}
